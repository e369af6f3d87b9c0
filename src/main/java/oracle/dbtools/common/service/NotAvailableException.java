// Thrown by a service's activate method when the service cannot work here; the service is then left out.
package oracle.dbtools.common.service;

public class NotAvailableException extends RuntimeException {

    public NotAvailableException(Class<?> service) {
        super(service.getName() + " is not available");
    }

    public NotAvailableException(Class<?> service, Throwable cause) {
        super(service.getName() + " is not available", cause);
    }

    private static final long serialVersionUID = 1L;
}

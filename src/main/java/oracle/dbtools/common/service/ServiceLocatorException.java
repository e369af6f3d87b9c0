// Thrown when no service can be found for a type.
package oracle.dbtools.common.service;

public class ServiceLocatorException extends RuntimeException {

    public ServiceLocatorException(String message) {
        super(message);
    }

    public ServiceLocatorException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}

// A 500 Internal Server Error caused by an unexpected throwable.
package oracle.dbtools.http.errors;

public class InternalServerException extends ServletResponseException {

    public InternalServerException(Throwable cause) {
        super(500, cause, null);
    }

    private static final long serialVersionUID = 1L;
}

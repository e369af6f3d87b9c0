// Unchecked wrapper for a failure that the code cannot handle where it happens.
package oracle.dbtools.common;

public class UnrecoverableException extends RuntimeException {

    public static UnrecoverableException unrecoverable(Throwable cause) {
        if (cause instanceof UnrecoverableException) {
            return (UnrecoverableException) cause;
        }
        return new UnrecoverableException(cause);
    }

    private UnrecoverableException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}

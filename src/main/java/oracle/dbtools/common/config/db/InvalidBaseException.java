// A request named a pool's base path without its trailing slash; carries the corrected URL.
package oracle.dbtools.common.config.db;

public class InvalidBaseException extends RuntimeException {

    public InvalidBaseException(String correctBase) {
        super("The request URL must end with a slash: " + correctBase);
        this.correctBase = correctBase;
    }

    /** @return the request URL with the slash added */
    public String correctBase() {
        return correctBase;
    }

    private final String correctBase;
    private static final long serialVersionUID = 1L;
}

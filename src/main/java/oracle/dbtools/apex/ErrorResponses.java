// Classifies HTTP status codes.
package oracle.dbtools.apex;

public final class ErrorResponses {

    private ErrorResponses() {
    }

    /** @return true for the client (4xx) and server (5xx) error statuses */
    public static boolean isError(int statusCode) {
        return statusCode >= 400 && statusCode <= 599;
    }
}

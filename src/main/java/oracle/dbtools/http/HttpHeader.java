// HTTP header names used by the servlet layer.
package oracle.dbtools.http;

public enum HttpHeader {
    /** The reasons of an error response: error="target"; error_description*=UTF-8''... */
    ERROR_REASON("Error-Reason"),
    LOCATION("Location"),
    WWW_AUTHENTICATE("WWW-Authenticate");

    HttpHeader(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}

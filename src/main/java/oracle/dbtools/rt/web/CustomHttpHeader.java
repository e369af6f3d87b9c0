// Names of the non-standard HTTP headers the program reads and writes.
package oracle.dbtools.rt.web;

public final class CustomHttpHeader {
    /** The session of a workspace application: "applicationId,sessionId". */
    public static final String APEX_SESSION = "Apex-Session";
    /** The reasons of an error response: error="target"; error_description*=... */
    public static final String ERROR_REASON = "Error-Reason";
    public static final String FRAME_OPTIONS = "X-Frame-Options";

    private CustomHttpHeader() {
    }
}

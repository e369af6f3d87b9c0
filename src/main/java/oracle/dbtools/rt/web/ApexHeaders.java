// The internal headers that carry request facts between the program's layers; clients may neither send nor see them.
package oracle.dbtools.rt.web;

public final class ApexHeaders {
    public static final String[] ALL = { "X-APEX-BASE", "X-APEX-CHARSET", "X-APEX-FORWARD", "X-APEX-METHOD",
            "X-APEX-PAGE-OFFSET", "X-APEX-PAGE-SIZE", "X-APEX-PATH", "X-APEX-PREFERRED-CONTENT-TYPE", "X-APEX-PUBLIC",
            "X-APEX-REMOTE-ADDRESS", "X-APEX-STATUS-CODE", "X-APEX-USER" };

    private ApexHeaders() {
    }
}

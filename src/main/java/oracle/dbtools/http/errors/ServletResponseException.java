// An unchecked exception that carries an HTTP status and reasons and writes them to a servlet response.
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

public class ServletResponseException extends RuntimeException {

    /**
     * Reasons are copied into this exception's own list, and null gives an empty list, so
     * reasons(), service and getMessage never meet null.
     */
    public ServletResponseException(int statusCode, Throwable cause, Iterable<Reason> reasons) {
        super(cause);
        this.statusCode = statusCode;
        if (reasons != null) {
            for (Reason reason : reasons) {
                this.reasons.add(reason);
            }
        }
    }

    public int statusCode() {
        return statusCode;
    }

    public Iterable<Reason> reasons() {
        return reasons;
    }

    /**
     * Sets the status and the Error-Reason header (error="target"; error_description*=UTF-8''message, one per
     * reason, in the request's languages). False if the response was already committed and nothing was written.
     */
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletResponse resp = (HttpServletResponse) response;
        // Once committed, the status and headers can no longer change. Returning false tells a
        // caller such as ErrorPageRenderer to write nothing more.
        if (resp.isCommitted()) {
            return false;
        }
        resp.setStatus(statusCode);
        // The request's locales in the order the client prefers them; each reason's message is
        // chosen from these.
        List<Locale> locales = Collections.list(request.getLocales());
        StringBuilder header = new StringBuilder();
        for (Reason reason : reasons) {
            // A reason without a target is left out of the header entirely, even if it has a
            // message.
            if (reason.target() == null || reason.target().isEmpty()) {
                continue;
            }
            if (header.length() > 0) {
                header.append(", ");
            }
            // Backslashes are escaped before quotes so the backslash added for a quote is not
            // doubled: the target a"b becomes error="a\"b".
            header.append("error=\"").append(reason.target().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            String description = reason.toString(locales);
            if (description != null && !description.isEmpty()) {
                // URLEncoder turns a literal plus into %2B and a space into +, so this replace
                // only changes spaces: "Not found" gives error_description*=UTF-8''Not%20found.
                header.append("; error_description*=UTF-8''").append(
                        URLEncoder.encode(description, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        // The header is set only when at least one reason had a target.
        if (header.length() > 0) {
            resp.setHeader(HttpHeader.ERROR_REASON.text(), header.toString());
        }
        return true;
    }

    @Override
    public String getMessage() {
        // Status first, then each reason as target: message in the default locale, then the cause;
        // a 404 with reason url reads "404 url: No resource is mapped to the request URL".
        StringBuilder b = new StringBuilder().append(statusCode);
        for (Reason reason : reasons) {
            b.append(' ').append(reason);
        }
        if (getCause() != null) {
            b.append(' ').append(getCause());
        }
        return b.toString();
    }

    private final int statusCode;
    private final List<Reason> reasons = new ArrayList<>();

    private static final long serialVersionUID = 1L;
}

// Finds or creates the diagnostic context of a request.
package oracle.dbtools.common.diagnostics;

import javax.servlet.http.HttpServletRequest;

public interface Diagnostics {
    /** The request's context, or DiagnosticContext.DISABLED if it has none. */
    DiagnosticContext diagnosticContext(HttpServletRequest request);

    /** The request's context, created first if it has none and create is true. */
    DiagnosticContext diagnosticContext(HttpServletRequest request, boolean create);
}

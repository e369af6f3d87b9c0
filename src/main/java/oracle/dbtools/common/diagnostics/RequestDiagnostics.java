// The diagnostics service: each request's context is kept as a request attribute and traces to the log at FINE.
package oracle.dbtools.common.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.service.model.Service;

@Service(provides = Diagnostics.class)
public class RequestDiagnostics implements Diagnostics {

    @Override
    public DiagnosticContext diagnosticContext(HttpServletRequest request) {
        return diagnosticContext(request, false);
    }

    @Override
    public DiagnosticContext diagnosticContext(HttpServletRequest request, boolean create) {
        // The context is kept under a request attribute named after the DiagnosticContext class,
        // so every call for the same request returns the same context; any other kind of value
        // under that name counts as absent and is overwritten when create is true.
        Object existing = request.getAttribute(ATTRIBUTE);
        if (existing instanceof DiagnosticContext) {
            return (DiagnosticContext) existing;
        }
        if (!create) {
            // Without create, a request that never got a context traces nothing, through the
            // shared no-op instance.
            return DiagnosticContext.DISABLED;
        }
        // Each message is prefixed with the method and URI, so a GET of /ords/hr/emp logs as "GET
        // /ords/hr/emp: " followed by the message.
        DiagnosticContext context = new LoggingContext(request.getMethod() + " " + request.getRequestURI());
        request.setAttribute(ATTRIBUTE, context);
        return context;
    }

    private static final class LoggingContext implements DiagnosticContext {
        LoggingContext(String request) {
            this.request = request;
        }

        @Override
        public void log(CharSequence msg) {
            // The level check skips building the prefixed string when FINE is off.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(request + ": " + msg);
            }
        }

        @Override
        public void log(Throwable t) {
            LOG.log(Level.FINE, request + ": " + t, t);
        }

        private final String request;
    }

    private static final String ATTRIBUTE = DiagnosticContext.class.getName();
    /**
     * The logger is named after the Diagnostics interface rather than this class, so that name's
     * level must be set to FINE for any trace to appear.
     */
    private static final Logger LOG = Logger.getLogger(Diagnostics.class.getName());
}

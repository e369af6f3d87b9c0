// A Log that writes to the servlet context's log, at INFO and above.
package oracle.dbtools.http.servlet;

import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.logging.Log;

public class ServletLogAdapter implements Log {

    public ServletLogAdapter(ServletContext context) {
        this.context = context;
    }

    @Override
    public boolean isLoggable(Level level) {
        // FINE and lower are dropped, while INFO, WARNING and SEVERE pass.
        return level.intValue() >= Level.INFO.intValue();
    }

    @Override
    public void log(Level level, String msg, Throwable t) {
        if (!isLoggable(level)) {
            return;
        }
        // The level name prefixes the message, e.g. "WARNING: disk low". A null message leaves
        // only the prefix, and a throwable goes through the two-argument log call.
        String text = level.getName() + ": " + (msg == null ? "" : msg);
        if (t == null) {
            context.log(text);
        } else {
            context.log(text, t);
        }
    }

    private final ServletContext context;
}

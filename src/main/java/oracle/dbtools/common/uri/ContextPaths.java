// Derives the ContextPath of a web application.
package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

public final class ContextPaths {

    public static ContextPaths instance() {
        return INSTANCE;
    }

    /** The context's path, normalised to "" or "/name" (without a trailing slash). */
    public ContextPath contextPath(ServletContext ctx) {
        return contextPath(ctx.getContextPath());
    }

    ContextPath contextPath(String path) {
        String p = path == null ? "" : path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (!p.isEmpty() && !p.startsWith("/")) {
            p = "/" + p;
        }
        return new ContextPath(p);
    }

    private ContextPaths() {
    }

    private static final ContextPaths INSTANCE = new ContextPaths();
}

// Splits a servlet request into its base (absolute URI of the context path, ending in '/') and its path below it (with the query).
package oracle.dbtools.rt.web;

import javax.servlet.http.HttpServletRequest;

final class BaseAndPath {

    static String[] baseAndPath(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        StringBuilder base = new StringBuilder(scheme).append("://").append(request.getServerName());
        boolean standard = port == -1 || ("https".equals(scheme) ? port == 443 : port == 80);
        if (!standard) {
            base.append(':').append(port);
        }
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        base.append(contextPath);
        if (base.charAt(base.length() - 1) != '/') {
            base.append('/');
        }

        String uri = request.getRequestURI() == null ? "" : request.getRequestURI();
        String path;
        if (uri.startsWith(contextPath)) {
            path = uri.substring(contextPath.length());
        } else {
            path = request.getPathInfo() == null ? "" : request.getPathInfo();
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (request.getQueryString() != null) {
            path = path + '?' + request.getQueryString();
        }
        return new String[] { base.toString(), path };
    }

    /** The URI of the document the path names (query string dropped), against which its relative links resolve. */
    static String documentBase(String base, String path) {
        if (base == null) {
            return null;
        }
        if (path == null) {
            return base;
        }
        int query = path.indexOf('?');
        return base + (query == -1 ? path : path.substring(0, query));
    }

    private BaseAndPath() {
    }
}

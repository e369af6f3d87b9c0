// The URIs of a servlet request: the context path's (its base, ending in '/') and the request's own.
package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

public final class UriRequest {

    public static UriRequest uriRequest(HttpServletRequest request) {
        return new UriRequest(request);
    }

    /** The absolute URI of the context path, ending in '/'. */
    public URI getContextPathURI() {
        StringBuilder b = new StringBuilder();
        String scheme = request.getScheme();
        int port = request.getServerPort();
        b.append(scheme).append("://").append(request.getServerName());
        if (port > 0 && !("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
            b.append(':').append(port);
        }
        String contextPath = request.getContextPath();
        if (contextPath != null) {
            b.append(contextPath);
        }
        if (b.charAt(b.length() - 1) != '/') {
            b.append('/');
        }
        return URI.create(b.toString());
    }

    /** The base that relative references in a response resolve against: the request's own URI. */
    public URI getBaseURI() {
        return URI.create(request.getRequestURL().toString());
    }

    private UriRequest(HttpServletRequest request) {
        this.request = request;
    }

    private final HttpServletRequest request;
}

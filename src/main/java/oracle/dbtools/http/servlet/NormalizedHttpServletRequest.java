// A request whose URI has its dot segments resolved and repeated slashes collapsed.
package oracle.dbtools.http.servlet;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class NormalizedHttpServletRequest extends HttpServletRequestWrapper {

    public NormalizedHttpServletRequest(HttpServletRequest request) {
        super(request);
        // The URI is normalized once, here, and getRequestURI returns the stored result. Example:
        // "/a//b/./c/../d" collapses to "/a/b/./c/../d", which normalizes to "/a/b/d".
        this.requestURI = normalize(request.getRequestURI());
    }

    @Override
    public String getRequestURI() {
        return requestURI;
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer url = new StringBuffer();
        String scheme = getScheme();
        int port = getServerPort();
        url.append(scheme).append("://").append(getServerName());
        // The port is left out when it is the scheme's default, as with "https" on 443, and also
        // when it is not positive.
        if (port > 0 && !("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
            url.append(':').append(port);
        }
        return url.append(requestURI);
    }

    private static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        // Runs of slashes are collapsed first, and then URI.normalize resolves the "." and ".."
        // segments. If the text does not parse as a URI, or has no path, the collapsed text is
        // used as it is.
        String collapsed = uri.replaceAll("/{2,}", "/");
        try {
            String normalized = new URI(collapsed).normalize().getRawPath();
            return normalized == null ? collapsed : normalized;
        } catch (URISyntaxException e) {
            return collapsed;
        }
    }

    private final String requestURI;
}

// Wraps a servlet response so that a relative Location is made absolute against the request URL, and so that the
// secure-session cookie (SecureSession) goes out with the response once its status is set or its body begins.
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.util.URIs;

/**
 * Each call that sets a status, sends an error or redirect, opens the body or flushes goes through
 * secureSession first, so the cookie is added while headers can still change.
 */
public final class AbsoluteLocationHeader extends HttpServletResponseWrapper {

    public static HttpServletResponse apply(HttpServletRequest request, HttpServletResponse response) {
        return new AbsoluteLocationHeader(request, response);
    }

    /**
     * Only a header whose name HttpHeader.LOCATION matches is rewritten; every other header passes
     * through unchanged.
     */
    @Override
    public void setHeader(String name, String value) {
        super.setHeader(name, location(name, value));
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, location(name, value));
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // The cookie has to be added before the redirect is sent, because once the response is
        // committed secureSession no longer adds it.
        secureSession();
        super.sendRedirect(absolute(location));
    }

    @Override
    public void setStatus(int sc) {
        secureSession();
        super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        secureSession();
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        secureSession();
        super.sendError(sc, msg);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        secureSession();
        return super.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        secureSession();
        return super.getWriter();
    }

    @Override
    public void flushBuffer() throws IOException {
        secureSession();
        super.flushBuffer();
    }

    private String location(String name, String value) {
        return HttpHeader.LOCATION.matches(name) ? absolute(value) : value;
    }

    /**
     * A null location stays null. Any other value is resolved against the full request URL, so a
     * relative redirect points to the same place the client asked from.
     */
    private String absolute(String location) {
        if (location == null) {
            return null;
        }
        URI uri = URIs.create(request.getRequestURL().toString());
        return URIs.resolve(uri, location).toASCIIString();
    }

    /**
     * The secured flag limits the cookie to one attempt per response, even when getWriter and then
     * flushBuffer both call this. The commit check skips it once headers can no longer be changed.
     */
    private void secureSession() {
        if (!secured && !isCommitted()) {
            secured = true;
            new SecureSession(request, Requests.SECURE_COOKIE_NAME).secure(this);
        }
    }

    private AbsoluteLocationHeader(HttpServletRequest request, HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    private final HttpServletRequest request;
    /**
     * Set by the first call to secureSession, whether or not it managed to add the cookie.
     */
    private boolean secured;
}

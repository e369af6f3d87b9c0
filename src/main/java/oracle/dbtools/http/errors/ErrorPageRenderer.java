// Answers a request that failed with a throwable: a ServletResponseException writes its own status and headers,
// a WebException (or RedirectException) gives its status, reasons and Location, anything else a 500. Where the
// status has a body and the client prefers HTML, the error page follows.
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rt.ServletResponses;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ErrorPages;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.WebException;

public class ErrorPageRenderer {

    /**
     * @param log   where unexpected errors are logged
     * @param conf  the configuration (not needed: the error page reads its own settings)
     * @param text  diagnostic text shown on the error page
     * @param error the throwable the request failed with
     */
    public ErrorPageRenderer(Log log, Configuration conf, String text, Throwable error) {
        this.log = log;
        this.text = text;
        this.error = error;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (response.isCommitted()) {
            log.severe(error);
            return;
        }
        response.resetBuffer();
        ServletResponseException e;
        String location = null;
        if (error instanceof ServletResponseException) {
            e = (ServletResponseException) error;
        } else if (error instanceof WebException) {
            WebException we = (WebException) error;
            List<Reason> reasons = new ArrayList<>();
            for (oracle.dbtools.rt.web.Reason r : we.reasons()) {
                reasons.add(Reason.reason(r.target(), r.reason()));
            }
            e = new ServletResponseException(we.statusCode().statusCode(), we, reasons);
            if (we instanceof RedirectException) {
                URI base = UriRequest.uriRequest(request).getBaseURI();
                location = URIs.resolve(base, ((RedirectException) we).redirectLocation()).toASCIIString();
            }
        } else {
            e = new InternalServerException(error);
        }
        if (e.statusCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            log.severe(e.getCause() == null ? e : e.getCause());
        }
        if (!e.service(request, response)) {
            return;
        }
        if (location != null) {
            response.setHeader(HttpHeader.LOCATION.text(), location);
        }
        if (hasBody(e.statusCode()) && prefersHtml(request)) {
            page(request, response, e);
        }
    }

    private void page(HttpServletRequest request, HttpServletResponse response, ServletResponseException e)
            throws IOException {
        Entity page = null;
        try {
            List<oracle.dbtools.rt.web.Reason> reasons = new ArrayList<>();
            for (Reason r : e.reasons()) {
                reasons.add(oracle.dbtools.rt.web.Reason.reason(r.target(), r.message()));
            }
            page = ErrorPages.errorPage(request, e.statusCode(), e.getCause(), reasons, text);
            if (page != null) {
                new ServletResponses(request.getServletContext(), response).sendResponse(null, page);
            }
        } catch (RuntimeException | IOException failed) {
            log.fine(failed);
        } finally {
            if (page != null) {
                page.close();
            }
        }
    }

    private static boolean hasBody(int status) {
        return status >= HttpServletResponse.SC_OK && status != HttpServletResponse.SC_NO_CONTENT
                && status != HttpServletResponse.SC_NOT_MODIFIED;
    }

    /** True if the Accept header ranks HTML at least as high as any other named media type. */
    static boolean prefersHtml(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        if (accept == null) {
            return false;
        }
        double html = 0;
        double other = 0;
        for (String range : accept.split(",")) {
            String[] parts = range.trim().split(";");
            String type = parts[0].trim().toLowerCase(java.util.Locale.ROOT);
            double q = Text.quality(parts);
            if (type.equals("text/html") || type.equals("application/xhtml+xml")) {
                html = Math.max(html, q);
            } else if (!type.endsWith("/*")) {
                other = Math.max(other, q);
            }
        }
        return html > 0 && html >= other;
    }

    private final Log log;
    private final String text;
    private final Throwable error;
}

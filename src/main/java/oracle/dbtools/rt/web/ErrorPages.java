// Renders the error page of a failed request with the WebErrorResponses service (error.html, reason.html).
package oracle.dbtools.rt.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.rt.entity.Entity;

public final class ErrorPages {

    /**
     * The error response for the request: the status and headers of the error and, where the status has a body,
     * the HTML page. The error is the cause if that is a ResponseException (a WebException, a RedirectException),
     * else one made of the status, the reasons (target and message pairs) and the cause.
     */
    public static Entity errorPage(HttpServletRequest request, int status, Throwable cause,
            Iterable<Reason> reasons, String log) throws IOException {
        ResponseException error;
        if (cause instanceof ResponseException) {
            error = (ResponseException) cause;
        } else {
            HttpStatusCode code = HttpStatusCode.valueOf(status);
            WebException e = WebException.webException(code == null ? HttpStatusCode.INTERNAL_SERVER_ERROR : code);
            if (cause != null) {
                e.cause(cause);
            }
            error = e.reasons(reasons);
        }
        WebErrorResponses pages = ServiceLocator.acquire(WebErrorResponses.class);
        WebErrorResponse errors = pages.errorResponse();
        errors.error(error);
        HasResponse page = pages.errorPage(errors, log);
        return page == null ? null : page.response(Requests.request(request));
    }

    private ErrorPages() {
    }
}

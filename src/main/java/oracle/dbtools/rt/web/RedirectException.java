package oracle.dbtools.rt.web;

import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

/**
 * Represents an HTTP redirect. This can be thrown back through a resource invocation pipeline
 * and handled by returning a response with the appropriate status code and the specified {@code Location}
 * header. The resource responsible for returning this response, cannot return a response at all, but instead
 * throws the {@code RedirectException} exception and the resource interceptor, for example, transforms the
 * exception into a response.
 *
 * Throwing this exception should (SHOULD) be the only way to fulfil a redirection from a resource, i.e
 * in general a resource should NOT directly manipulate the HTTP response.
 */
public class RedirectException extends WebException implements HasSessionAttributes {

    /**
     * Extract the response from this redirection request.
     */
    @Override
    public Entity response(RequestEntity request) throws IOException {
        Entity response = super.response(request);
        EntityHeadersBuilder headers = Entities.headers();
        headers.header(HttpHeader.LOCATION, resolveLocation(request.base()));
        return Entities.merge(response, headers.build());
    }


    protected RedirectException(HttpStatusCode statusCode, String location) {
        super(statusCode);
        this.redirectLocation = location;
    }


    /**
     * The final processed {@code Location} to which this request is to be redirected.
     */
    public String redirectLocation() {
        return redirectLocation;
    }


    private String resolveLocation(String base) {
        URI baseUri = URIs.create(base);
        URI absUri = URIs.resolve(baseUri, this.redirectLocation);
        return absUri.toString();
    }


    @Override
    public AssociativeArray<String, Object> session() {
        return this.servletSession;
    }


    public RedirectException session(AssociativeArray<String, Object> session) {
        this.servletSession = session;
        return this;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RedirectException [statusCode=");
        builder.append(statusCode());
        builder.append(", location=");
        builder.append(this.redirectLocation);

        if (!NullOrEmpty.nullOrEmpty(this.servletSession)) {
            builder.append(", session=");
            builder.append(this.servletSession);
        }

        builder.append("]");
        return builder.toString();
    }


    public static RedirectException notAuthorized(String logonRedirect) {
        return new RedirectException(HttpStatusCode.UNAUTHORIZED, logonRedirect);
    }


    public static RedirectException permanentRedirect(String path) {
        return new RedirectException(HttpStatusCode.MOVED_PERMANENTLY, path);
    }


    public static RedirectException rebase(String base, RedirectException e) {
        String redirect = e.redirectLocation();
        String rebased = URIs.resolve(URIs.create(base), redirect).toString();
        RedirectException rewritten = new RedirectException(e.statusCode(), rebased);
        rewritten.session(e.session());
        return rewritten;
    }


    public static RedirectException temporaryRedirect(String path) {
        return new RedirectException(HttpStatusCode.FOUND, path);
    }


    private final String redirectLocation;

    private AssociativeArray<String, Object> servletSession;

    private static final long serialVersionUID = 5380255417066004479L;
}

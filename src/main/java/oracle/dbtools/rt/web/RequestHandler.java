/*
 * Base class for handlers that serve one URI template described by RequestHandlerMetaData.
 * canDispatch scores a request by the template's priority when the metadata matches the method and
 * path. dispatch verifies the security constraint and, if enabled, the CSRF token, then routes by
 * HTTP method to overridable hooks whose defaults throw 405 with the allowed methods. OPTIONS is
 * answered from the metadata, and HTML responses get a frame-options header. The result is wrapped
 * so its version comes from etag, which is computed when version is asked for. Static helpers
 * build metadata with common security configurations.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.uri.URITemplate;

public abstract class RequestHandler implements ResourceDispatcher {
    private final RequestHandlerMetaData metadata;
    private static final String CSRF_FIELD_NAME ="csrf_token";

    protected RequestHandler(RequestHandlerMetaData metadata) {
        this.metadata = metadata;
    }

    @Override
    public Score canDispatch(RequestEntity request) {
        return choose(request);
    }

    @Override
    public final HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        if (score == null)
            score = choose(request);

        // The score's handle is never read here; only a negative value matters, and it yields 404.
        if (score.score() < 0)
            throw WebException.notFound();

        // Authorization runs before any method hook, so subclasses only ever see requests that
        // passed the security and CSRF checks.
        authorize(request);

        return dispatch(request);
    }

    /**
     * A response with no Content-Type header is never treated as HTML.
     */
    public boolean isHtml(Entity response) {
        EntityHeader header = response.headers().header(HttpHeader.CONTENT_TYPE);
        if (header != null) {
            ContentType contentType = ContentType.contentType(header.value());

            return ContentType.matches(ContentTypes.HTML_TYPES, contentType);
        }
        return false;
    }

    public RequestHandlerMetaData metadata() {
        return metadata;
    }

    protected void activate() throws Exception {
        return;
    }

    /**
     * The final service-lifecycle method forwards to the no-argument hook that subclasses
     * override; deactivate works the same way.
     */
    protected final void activate(ServiceProperties props) throws Exception {
        activate();
    }

    protected Entity customMethod(RequestEntity request) throws IOException {
        throw methodNotAllowed(request);
    }
    
    protected void deactivate() throws Exception {
        return;
    }

    protected final void deactivate(ServiceProperties props) throws Exception {
        deactivate();
    }

    protected Map<String, String> decodeUriTemplate(CharSequence path) {
        return metadata.uriTemplate().decode(path.toString());
    }

    protected Map<String, String> decodeUriTemplate(RequestEntity request) {
        return decodeUriTemplate(request.path());
    }

    protected Entity delete(RequestEntity request) throws IOException {
        throw methodNotAllowed(request);
    }

    /**
     * Generate a version for the content referenced by the request
     * 
     * @param request
     * @throws IOException
     */
    protected String etag(RequestEntity request) throws IOException {
        // An empty version; when RequestDispatchers forwards to this handler, an empty version
        // makes it generate an ETag for the response.
        return "";
    }

    protected Entity get(RequestEntity request) throws IOException {
        throw methodNotAllowed(request);
    }

    /**
     * Lists the metadata's methods as allowed. If the requested method is among them, ignoring
     * case, it throws IllegalStateException instead. Example: methods GET, POST and a DELETE
     * request give a 405 allowing GET, POST, while a GET request reaching an un-overridden get
     * throws IllegalStateException("GET").
     */
    protected WebException methodNotAllowed(CharSequence requestedMethod) {
        List<String> allowableMethods = new ArrayList<String>();
        for (CharSequence method : metadata.methods()) {
            String m = method.toString();
            if (requestedMethod.toString().equalsIgnoreCase(m)) {
                //shouldn't happen - this should be thrown from another chain
                //if 405 is not the correct response
                throw new IllegalStateException(m);
            }
            allowableMethods.add(m);
        }

        return WebException.methodNotAllowed(allowableMethods);
    }

    protected Entity post(RequestEntity request) throws IOException {
        throw methodNotAllowed(request);
    }

    protected Entity put(RequestEntity request) throws IOException {
        throw methodNotAllowed(request);
    }

    /**
     * Any method other than the five listed goes to customMethod, which by default also answers
     * 405.
     */
    protected Entity response(RequestEntity request) throws IOException {
        String method = request.method();
        Entity response = null;
        if (HttpMethod.GET.equals(method))
            response = get(request);
        else if (HttpMethod.POST.equals(method))
            response = post(request);
        else if (HttpMethod.PUT.equals(method))
            response = put(request);
        else if (HttpMethod.DELETE.equals(method))
            response = delete(request);
        else if(HttpMethod.OPTIONS.equals(method))
            response = options(request);
        else
            response = customMethod(request);
        
        // Frame options are applied after every method, but only change responses whose
        // Content-Type is HTML.
        response = frameOptions(response, metadata().frameOptions());

        return response;
    }

    /**
     * Without a session it throws not-authorized from the metadata's logon realm, or from the
     * realm derived from the request when the metadata's realm is NONE.
     */
    protected final SessionState session(RequestEntity request) {
        SessionState session = SessionState.session(request);
        if (session == null) {
            LogonRealm logonRealm = metadata.securityConfig().logonRealm();
            if (LogonRealm.NONE == logonRealm) {
                logonRealm = LogonRealm.realm(request);
            }
            throw logonRealm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
        }
        return session;
    }

    private void authorize(RequestEntity request) {
        request.verifySecurityConstraint(metadata.securityConfig());
        //Verify the request for CSRF if the request handler metadata
        //has validateCSRFToken set to true
        crossSiteRequestForgeryProtection(request);
    }

    /**
     * A match scores the URI template's priority; a negative priority counts as no match. The
     * handle is null because dispatch never reads it.
     */
    private Score choose(RequestEntity request) {
        if (metadata.matches(request.method(), request.path())) {
            int score = score(metadata.uriTemplate(), request);
            if (score >= 0) {
                return new Score(score, metadata.securityConfig(), null, metadata.originsAllowed(), metadata.corsEnabled());
            }
        }

        return NO_MATCH;
    }
    
    /**
     * Verifies that a POST request carries a form field named csrf_token
     * whose value matches the CSRF token held in the session.
     * 
     * @param request
     */
    private void crossSiteRequestForgeryProtection(RequestEntity request){
      //If the request handler wants us to verify for CSRF
      
        if(metadata.validateCSRFToken()){
          //If the request method is POST
          if(request.method().equalsIgnoreCase(HttpMethod.POST.method())){
            // session throws if there is no session, so a CSRF-checked POST also requires a
            // logged-in session.
            SessionState session = session(request);
            String expectedToken = session.csrfToken();
            String actualToken = Requests.formFields(request).get(CSRF_FIELD_NAME);
            
            // A missing csrf_token form field gives a null actual token, which never equals the
            // expected token, so the request is rejected.
            if(!expectedToken.equals(actualToken)){
              LogonRealm realm = LogonRealm.realm(request);
              
              throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
            }
          }
        }
    }

    /**
     * The response is built eagerly, while version is worked out only when the wrapper is asked
     * for it.
     */
    private final HttpResource dispatch(RequestEntity request) throws IOException {
        Entity response = response(request);
        return new Response(request, response);
    }
    
    private Entity frameOptions(Entity response, FrameOptions frameOptions) {
        
        if(frameOptions != null && isHtml(response)) {
            EntityHeaders headers = Entities.headers(CustomHttpHeader.FRAME_OPTIONS, frameOptions.name());
            return Entities.merge(response, headers);
        }
        
        return response;
    }

    private WebException methodNotAllowed(RequestEntity request) {
        String requestedMethod = request.method();
        return methodNotAllowed(requestedMethod);
    }

    /**
     * Returns no body and an Allow header joined with ", "; for example, methods GET and POST give
     * "GET, POST".
     */
    private Entity options(RequestEntity request) throws IOException {
        String allowableMethods = Iterables.join(metadata.methods(), ", ");
        return Entities.entity(null, Entities.headers(HttpHeader.ALLOW, allowableMethods));
    }

    /**
     * The request is ignored: every matching request scores the same template priority.
     */
    private final int score(URITemplate uriTemplate, RequestPaths request) {
        return uriTemplate.priority();
    }

    protected static Entity alsoClose(Entity entity, Object... dependents) {
        return Entities.alsoClose(entity, dependents);
    }

    protected static Entity entity(CharSequence... headerPairs) throws IOException {
        return entity(null, headers(headerPairs));
    }

    protected static Entity entity(InputStream body,
            EntityHeaders headers, Object... alsoClose) throws IOException {
        return alsoClose(Entities.entity(body, headers), alsoClose);
    }

    protected static EntityHeaders headers(CharSequence... headerPairs) {
        return Entities.headers(headerPairs);
    }

    protected static RequestHandlerMetaData.Builder metadata(String uriTemplate,
            CharSequence... methods) {
        return RequestHandlerMetaData.builder(uriTemplate, methods);
    }

    /**
     * Allows GET only, with the NONE security configuration, so RequestDispatchers treats it as
     * public.
     */
    protected static RequestHandlerMetaData publicResource(String uriTemplate) {
        return metadata(uriTemplate, HttpMethod.GET).securityConfig(SecurityConfigs.NONE).build();
    }

    protected static RequestHandlerMetaData secure(String uriTemplate,
            CharSequence... methods) {
        return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE).build();
    }
    
    protected static RequestHandlerMetaData secureService(String uriTemplate, 
            CharSequence...methods) {
        return metadata(uriTemplate, methods).securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();

    }

    protected static RequestHandlerMetaData secureSession(
            LogonRealm realm, 
            String uriTemplate, 
            CharSequence... methods) {
        return metadata(uriTemplate, methods).securityConfig(realm.securityConfig()).build();
    }

    /**
     * Returns the precomputed response for any request argument; version calls etag with the
     * stored request each time and wraps an IOException as an internal error.
     */
    private final class Response implements HttpResource {
        private final RequestEntity request;
        private final Entity response;

        private Response(RequestEntity request, Entity response) {
            this.response = response;
            this.request = request;
        }

        @Override
        public Entity response(RequestEntity request) throws IOException {
            return response;
        }

        @Override
        public String version() {
            try {
                return etag(request);
            } catch (IOException e) {
                throw WebException.internalError(e);
            }
        }
    }
}

/*
 * Picks, among all registered ResourceDispatcher services, the one that scores highest for a
 * request, then authenticates the request, checks its path and hands it to that dispatcher. Both
 * canDispatch and dispatch go through choose, which stores the winning Score and dispatcher as a
 * Pair in the handle of a new Score; dispatch unpacks that Pair, so a score passed to dispatch
 * must come from this class's canDispatch or be null. If the delegate's response carries an
 * X-APEX-FORWARD header pointing inside the same base, the request is dispatched again to that
 * path and wrapped as Forwarded; otherwise CORS handling is applied and the result is wrapped as
 * NotForwarded. activate must run first, since it builds both timers.
 */
package oracle.dbtools.rt.web;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.AuthenticationService;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.cors.CrossOriginResourceSharing;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;

/**
 * Delegates dispatch to one or more metadata dispatcher.
 * 
 * <p>
 * Uses @{ResourceDispatcher.Score}.score to select the best suited dispatcher
 * for the request.
 * <p>
 * 
 * Also, responsible for returning the remote user and authorized roles set in
 * the session.
 * 
 */
@Service(provides=RequestDispatchers.class)
public class RequestDispatchers implements ResourceDispatcher {
    /**
     * Built in activate; it stays null until then, so canDispatch would fail with a
     * NullPointerException.
     */
    private ExecutionTimer canDispatchTimer;

    private ExecutionTimer dispatchTimer;

    @Reference
    private AuthenticationService auth;

    @Reference 
    private CrossOriginResourceSharing cors;

    @Reference
    private ExecutionTimers timers;

    @Override
    public Score canDispatch(RequestEntity request) {
        ExecutionTiming timer = canDispatchTimer.start();
        try {
            return choose(request);
        }
        finally {
            timer.stop();
        }
    }

    @Override
    public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        ExecutionTiming timer = dispatchTimer.start();
        try {
            // A null score means the caller skipped canDispatch, so the dispatcher selection is
            // repeated here.
            if (score == null) score = choose(request);

            if (!Score.isMatch(score))
                throw WebException.notFound();

            // This cast works only when the handle is the Pair built by score(Score,
            // ResourceDispatcher), which is why the score must come from choose.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Pair<Score,ResourceDispatcher> target = (Pair)score.handle();

            // The wrapper score is swapped for the delegate's own score, so the delegate receives
            // the handle it created itself.
            score = target.first();

            ResourceDispatcher dispatcher = target.second();
            if (dispatcher == null) {
                Requests.log(request, request.base() + request.path() + " not found");
                throw WebException.notFound();
            }

            try {
                // From here on, the request may carry the verified principal returned by
                // authenticate.
                request = authenticate(score, request);

                // The query string is stripped and the path URL-decoded before validation, so
                // percent-encoded illegal characters are caught as well.
                String requestPath = URLEncoding.decode(QueryString.parse(request.path()).path());
                if (!FilePathSyntax.isValid(requestPath, true)) {
                    // A more specific error about unbound template parameters is preferred; the
                    // generic bad-request error is used only when that check returns null.
                    WebException unboundParameters = ResourceTemplatesDispatcher.checkForUnboundParameters(requestPath);

                    if (unboundParameters == null) {
                        throw WebException.badRequest(Reason.reason("request_path", new TranslatableMessage(ResourceTemplateMessages.class,"HttpEndpointBase.1", "The request path contains illegal characters")));
                    }

                    throw unboundParameters;
                }

                HttpResource resource = dispatcher.dispatch(score, request);
                // The response is fetched eagerly so its headers can be inspected for a forward
                // directive before anything is returned.
                Entity response = resource.response(request);

                HttpResource forwarded = forward(dispatcher, request, response);
                if (forwarded != null)
                    return forwarded;

                // CORS is applied only to responses that are not forwarded; a forwarded request
                // gets it during its own recursive dispatch.
                Entity corsReponse = cors.simpleRequest(request, response, score);     
                return new NotForwarded(resource, corsReponse);
            }
            catch (WebException e) {
                // Errors from authentication, path checks, the delegate or forwarding are tagged
                // with whether the resource is public before being rethrown.
                e.publicResource(isPublicResource(score));
                throw e;
            }
        }
        finally {
            timer.stop();
        }
    }

    protected void activate(ServiceProperties props) {
        canDispatchTimer = timers.timer("top-level canDispatch").build();
        dispatchTimer = timers.timer("top-level dispatch").build();
    }

    /**
     * Public resources skip verification. Otherwise the authentication service checks the request
     * against the score's realm. A null principal means the request goes on anonymously, and a
     * non-null principal is attached to a new request. Authentication failures are logged and
     * rethrown unchanged.
     */
    private RequestEntity authenticate(Score score, RequestEntity request) {
        if (isPublicResource(score)) {
            Requests.log(request, request.path() + " is a public resource");
            return request;
        }

        try {
            CompoundPrincipal user = auth.verify(score.securityRealm(), request);
            if (user == null) {
                Requests.log(request, "Authenticator asserts " + request.path() + " is a public resource");
                return request;
            }

            Requests.log(request, request.path() + " authorized as: " + user.getName());
            return Requests.principal(request, user);
        }
        catch (WebException e) {
            Requests.log(request, request.path() + " failed authentication");
            throw e;
        }
    }

    /**
     * Each dispatcher is asked in turn, and a candidate replaces the current one only if its score
     * is strictly higher, so ties keep the first dispatcher seen. Example: scores 2, 5, 5 pick the
     * second dispatcher. Starting from NO_MATCH means a dispatcher must beat it to be chosen.
     */
    private Score choose(RequestEntity request) {
        Iterable<ResourceDispatcher> dispatchers = 
                ServiceLocator.acquireAll(ResourceDispatcher.class);

        ResourceDispatcher candidate = null;
        Score score = ResourceDispatcher.NO_MATCH;
        for (ResourceDispatcher dispatcher : dispatchers) {
            Score weighting = dispatcher.canDispatch(request);
            if (weighting.score() > score.score()) {
                Requests.log(request, "Choosing: " + dispatcher.getClass().getName() + " as current candidate with score: " + weighting);
                candidate = dispatcher;
                score = weighting;
            }
        }

        // The candidate check covers the case where no dispatcher was registered or none scored
        // above NO_MATCH.
        if (Score.isMatch(score) && candidate != null) {
            Requests.log(request, "Chose " + candidate.getClass().getName() + " as the final candidate with score: " + score + " for: " + request.method() + " " + request.path());
            return score(score, candidate);
        }

        Requests.log(request, "No candidate found for: " + request.method() + " " + request.path() + " in context: " + request.base());
        return NO_MATCH;
    }

    /**
     * Returns null when there is no forward header, or when the target resolves outside the
     * request's base, in which case the caller uses the original response. An X-APEX-STATUS-CODE
     * header is copied so it can be added to the forwarded response.
     */
    private HttpResource forward(ResourceDispatcher dispatcher, RequestEntity request, Entity response) throws IOException {
        EntityHeader forwardTo = response.headers().header("X-APEX-FORWARD");
        EntityHeadersBuilder additionalHeaders = Entities.headers();

        // XXX: Do we still need the status code forwarded?
        EntityHeader statusCode = response.headers().header("X-APEX-STATUS-CODE");
        if (statusCode != null)
            additionalHeaders.header("X-APEX-STATUS-CODE", statusCode.value());

        if (forwardTo != null) {
            String forwardedLocation = forwardTo.value();
            // The forward location is resolved against the document base, then expressed relative
            // to the request base; a null relative path means the target lies outside this
            // context.
            URI resolved = URIs.resolve(URIs.create(Requests.documentBase(request)), forwardedLocation);
            URI baseUri = URIs.create(request.base());

            String relativePath = URIs.relativeTo(baseUri, resolved);
            if (null != relativePath) {
                // The original response is closed before re-dispatching, because only the
                // forwarded response will be returned.
                Closeables.close(response);

                Requests.log(request, dispatcher.getClass().getName() + " forwarded request to: " + relativePath);
                // Dispatch starts again with a null score, so choose selects a dispatcher for the
                // new path, and that response may itself forward again.
                HttpResource forwarded = dispatch(null, Requests.forward(request, relativePath, true, null));
                return new Forwarded(relativePath, request, forwarded, additionalHeaders.build());
            }
            Requests.log(request, "Not forwarding to: " + resolved + " which falls outside of this context: " + request.base());
        }

        return null;
    }

    /**
     * Copies every field of the winning score but replaces the handle with the Pair of the
     * original score and its dispatcher, which dispatch later unpacks.
     */
    private Score score(Score score, ResourceDispatcher candidate) {
        return new Score(score.score(), score.securityRealm(), Pair.pair(score, candidate), 
                         score.originsAllowed(),score.isCorsEnabled());
    }

    /**
     * A resource is public when the score has no security configuration or when its realm equals
     * AuthenticationRealm.NONE.
     */
    public static boolean isPublicResource(Score score) {
        SecurityConfig securityRealm = score.securityRealm();
        if (securityRealm == null) return true;

        AuthenticationRealm authRealm = securityRealm.realm();
        return AuthenticationRealm.NONE.equals(authRealm);
    }

    /**
     * Returns the CORS-adjusted response for any request, takes its version from the underlying
     * resource, and closes that response on close.
     */
    private final class NotForwarded implements HttpResource, Closeable {
        private final HttpResource resource;
        private final Entity response;

        private NotForwarded(HttpResource resource, Entity response) {
            this.resource = resource;
            this.response = response;
        }

        @Override
        public void close() throws IOException {
            Closeables.close(response);
        }

        @Override
        public Entity response(RequestEntity notUsed) throws IOException {
            return response;
        }

        @Override
        public String version() {
            return resource.version();
        }

    }

    /**
     * Shared by every Forwarded instance of this dispatcher to compute generated ETags.
     */
    private final ETags etags = new ETags();

    /**
     * Fetches the forwarded response only when response is called, using the request stored at
     * construction rather than the argument, and adds a Location header for the forward target.
     */
    private final class Forwarded implements HttpResource {
        private final EntityHeaders addtionalHeaders;
        private final HttpResource forwarded;
        private final RequestEntity request;
        private final String forwardTo;

        private Forwarded(String forwardTo, RequestEntity request, HttpResource forwarded, EntityHeaders additionalHeaders) {
            this.forwardTo = forwardTo;
            this.request = request;
            this.forwarded = forwarded;
            this.addtionalHeaders = additionalHeaders;
        }

        @Override
        public Entity response(RequestEntity notUsed) throws IOException {
            // Only an empty, non-null version triggers ETag generation; a null version leaves the
            // entity unchanged.
            String version = forwarded.version();
            Entity entity = forwarded.response(request);
            if (version != null)
                if (version.isEmpty())
                    entity = etag(entity);

            URI baseURI = URIs.create(request.base());
            // The Location header carries the forward path resolved against the request base, as
            // an absolute URI in ASCII form.
            URI absoluteLocation = URIs.resolve(baseURI, forwardTo);

            // The headers are merged in this order: the forwarded entity's headers, then the
            // copied status-code header, then Location.
            return Entities.entity(entity.body(), Entities.merge(Entities
                    .merge(entity.headers(), addtionalHeaders), Entities
                    .headers(HttpHeader.LOCATION, absoluteLocation
                            .toASCIIString())));
        }

        @Override
        public String version() {
            return forwarded.version();
        }

        private Entity etag(Entity response) throws IOException {
            return etags.etag(Entities.merge(response, GENERATE_ETAG));
        }
    }

    /**
     * An ETag header with an empty value, merged into a response before ETags.etag is applied to
     * it.
     */
    private static final EntityHeaders GENERATE_ETAG = Entities.headers(HttpHeader.ETAG, "");
}

package oracle.dbtools.rt.cors;

import java.io.IOException;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.ApexHeaders;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(
        provides = {
                CrossOriginResourceSharing.class,
                ResourceDispatcher.class },
        priority = 2)
public class CrossOriginResourceSharing implements ResourceDispatcher
{
    @Override
    public Score canDispatch(final RequestEntity request) {

        Score score = NO_MATCH;
        // Return the best chance we have at now. If it doesn't work out,
        // we'll dispatch again when preFlighting.
        final Score corsScore = choose(request);
        if (!NO_MATCH.equals(corsScore)) {
            score = new Score(corsScore.score() + 10, SecurityConfigs.NONE,
                    corsScore, corsScore.originsAllowed(), true);
        }

        return score;
    }

    @Override
    public HttpResource dispatch(final Score score, final RequestEntity request)
            throws IOException {

        Score corsScore = null;

        // Are we preflighting, or is this a real request?
        if (score == null) {
            // Preflight. Just choose and ignore delegates.
            corsScore = choose(request);
        }
        else {
            corsScore = (Score) score.handle();
        }
        if (!Score.isMatch(corsScore)) {
            throw WebException.notFound();
        }

        final Entity response = preFlightRequest(request, corsScore);
        return HttpResources.noVersion(response);
    }

    public Entity simpleRequest(final RequestEntity request,
            final Entity response, final Score score) {
        final boolean isPreflight = isPreflightRequest(request);
        // Don't add headers to preflight requests.

        if (!isPreflight && score.isCorsEnabled()
                && hasRequestOrigin(request)) {

            final String requestOrigin = requestOrigin(request);

            // If we're dealing with a restricted resource, check the origin
            if (isValidRequestOrigin(requestOrigin, score)) {

                final EntityHeadersBuilder builder = Entities.headers();
                // Allow pre-flight requests to inspect these headers, change
                // these if you need to.
                allowRequest(builder, requestOrigin);
                exposeResponseHeaders(builder, response.headers());
                return Entities.merge(response,
                        builder.build());
            }
        }

        return response;
    }

    private static void allowRequest(final EntityHeadersBuilder builder,
            final String requestOrigin) {
        builder.header("Access-Control-Allow-Origin", requestOrigin);
        builder.header("Access-Control-Allow-Credentials", "true");
    }

    private boolean allowed(final String requestOrigin,
            final Iterable<String> originsAllowed) {
        return Iterables.contains(originsAllowed, Selectors.eq(requestOrigin));
    }

    private Score choose(final RequestEntity request) {
        Score score = NO_MATCH;

        final boolean isCORSRequest = hasRequestOrigin(request);
        // Ok. Let's allow whatever headers they're requesting for now.
        // That'll be the headers list. Choose an actual method.

        if (isCORSRequest) {
            try {
                // If we are trying to determine if this request could be
                // resolved, to allow us to do preflight, assume that this is
                // so, if we can map to a non-OPTIONS request.
                final String corsMethod = corsRequestMethod(request);

                if (corsMethod != null) {

                    // Spoof the method.
                    final EntityHeaders hdrs = Entities.headers(
                            "X-APEX-METHOD", corsMethod);
                    final RequestEntity corsRequest = Requests.merge(request,
                            Entities.entity(null, hdrs));

                    // Delegate on to the virtual method.
                    final Score corsScore = dispatchers()
                            .canDispatch(corsRequest);
                    final String requestOrigin = requestOrigin(request);

                    // If we're dealing with a restricted resource,
                    // check the origin
                    if (isValidRequestOrigin(requestOrigin, corsScore)) {
                        score = corsScore;
                    }
                }
            }
            catch (final IOException e) {
                throw WebException.internalError(e);
            }
        }

        return score;
    }

    private String corsRequestMethod(final RequestEntity request) {
        String corsMethod = null;

        // If we have an OPTIONS request...
        if (HttpMethod.OPTIONS.equals(request.method())) {
            // If that request is pre-flighting...
            final EntityHeader header = request.headers().header(
                    "Access-Control-Request-Method");

            if (header != null) {
                corsMethod = header.value();
            }
        }

        return corsMethod;
    }

    private RequestDispatchers dispatchers() {
        return ServiceLocator.acquire(RequestDispatchers.class);
    }

    public static void corsEnableErrorResponseHeaders(final String corsOrigin,
            final EntityHeadersBuilder responseHeaders) {
        // If an Origin was there, then this was probably a preflight we've
        // caught here.
        if (corsOrigin != null) {
            allowRequest(responseHeaders, corsOrigin);
            exposeResponseHeaders(responseHeaders, responseHeaders.build());
        }
    }

    private static void exposeResponseHeaders(
            final EntityHeadersBuilder builder,
            final EntityHeaders responseHeaders) {
        // All response headers that are not Set-Cookie* or our own APEX
        // headers
        final Iterable<String> exposableHeaders = Iterables.select(
                responseHeaders, IS_EXPOSABLE);
        builder.header("Access-Control-Expose-Headers", exposableHeaders);
    }

    public static boolean hasRequestOrigin(final RequestEntity request) {
        final String origin = requestOrigin(request);
        return null != origin;
    }

    private boolean isPreflightRequest(final RequestEntity request) {
        return null != corsRequestMethod(request);
    }

    private boolean isValidRequestOrigin(final String requestOrigin,
            final Score score) {
        if ( score==null ||
             NO_MATCH.equals(score) || !score.isCorsEnabled() ) {
            return false;
        }
        else if (RequestDispatchers.isPublicResource(score)) {
            // Always CORS enable public resources
            return true;
        }
        else {
            final Iterable<String> originsAllowed = score.originsAllowed();
            // There's a chance the request Origin is this app itself. But how
            // do we determine that here? The scheme and authority when the
            // request was originally made are not available here.
            return allowed(requestOrigin, originsAllowed);
        }
    }

    private Entity preFlightRequest(final RequestEntity request,
            final Score corsScore) {
        final EntityHeader corsRequestHeaders = request.headers().header(
                "Access-Control-Request-Headers");
        final EntityHeadersBuilder preFlightHeaders = Entities.headers();

        // Browser may not ask for any request headers at all.
        if (corsRequestHeaders != null) {
            preFlightHeaders.header("Access-Control-Allow-Headers",
                    corsRequestHeaders.values());
        }

        final String requestOrigin = requestOrigin(request);
        allowRequest(preFlightHeaders, requestOrigin);

        final String corsMethod = corsRequestMethod(request);
        preFlightHeaders.header("Access-Control-Allow-Methods", corsMethod);

        return Entities.entity(null, preFlightHeaders.build());
    }

    public static String requestOrigin(final RequestEntity request) {
        String origin = null;
        if (request != null) {
            final EntityHeader header = request.headers().header("Origin");
            if (header != null) {
                origin = header.value();
            }
        }
        return origin;
    }

    private static final Iterable<String> DO_NOT_EXPOSE_HEADERS = Iterables
            .merge(Iterables.iterable(new String[] { HttpHeader.SET_COOKIE.text() }),
                    Iterables.iterable(ApexHeaders.ALL));

    private static final Selector<String> IS_EXPOSABLE = new Selector<String>() {
        @Override
        public Boolean apply(final String header) {
            return !Iterables.contains(
                    DO_NOT_EXPOSE_HEADERS, Selectors.equalsIgnoreCase(header));
        }
    };

}

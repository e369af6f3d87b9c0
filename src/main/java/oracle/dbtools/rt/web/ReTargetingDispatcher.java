package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;

/**
 * A base class for 'switching' mechanisms. These are lightweight {@link ResourceDispatcher} implementations
 * that receive an incoming request, invoke some logic to 'switch' the request, e.g. perform some kind of mapping
 * onto another resource, and then forward the request to a different resource {@link ResourceDispatcher}.
 */
public abstract class ReTargetingDispatcher<T extends ReTargetingDispatcher.Target> implements ResourceDispatcher {

    @Reference
    private RequestDispatchers dispatchers;


    @Override
    public Score canDispatch(RequestEntity request) {
        // Hide and ignore any body - the incoming request is not handled (yet) so there is no rule for
        // if and when any body should propagate to a switched request - we'll defer it until we know...
        RequestEntity headersOnly = hideBody(request);
        T target = target(headersOnly);

        if (null != target) {
            RequestEntity modifiedRequest = modifyRequestHeadersAndPrincipal(target, headersOnly);
            Score score = dispatchers.canDispatch(modifiedRequest);

            if (Score.isMatch(score)) {
                target.modifiedRequest = modifiedRequest;
                target.score = score;

                // The +1 makes this a better match than equally matched rivals on the  target,
                // and our token ensures that dispatch returns the correct resource
                return new Score(score.score() + 1, SecurityConfigs.NONE, target, score.originsAllowed(), score.isCorsEnabled());
            }
        }

        return NO_MATCH;
    }


    @Override
    public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        if (null == score) {
            throw WebException.badRequest(Reason.reason("target", new TranslatableMessage(ResourceTemplateMessages.class, "ReTargetingDispatcher.0", "Could not determine the original target of this request")));
        } else {
            // Extract the path of the original, unmapped, request
            final String originalPath = request.path();

            @SuppressWarnings("unchecked")
            T target = (T) score.handle();

            if (null == target) {
                throw WebException.badRequest(Reason.reason("target", new TranslatableMessage(ResourceTemplateMessages.class, "ReTargetingDispatcher.1", "Could not find a target service to consume this request")));
            } else {
                // The request headers and principal were already modified by the subclass
                // when the target was matched.
                RequestEntity modifiedHeaders = target.modifiedRequest;
                RequestEntity newRequest = modifiedHeaders;

                // Now we have a target, check to see if the request has an entity body
                if (Requests.hasContent(request)) {
                    Entity modifiedBody = null;

                    // First, give the subclass the option to modify the entity body.
                    modifiedBody = modifyRequestBody(target, modifiedHeaders, request.body());

                    if (null == modifiedBody) {
                        // They haven't modified the body, but the headers-only request carries no
                        // body, so create a new entity from the original body and the modified headers.
                        modifiedBody = Entities.entity(request.body(), modifiedHeaders.headers());
                    }

                    // Now merge the possible modified headers and the modified body
                    newRequest = Requests.merge(modifiedHeaders, modifiedBody);
                }

                // Extract the path once again so we can check that the sub-class has changed the path
                String actualPath = newRequest.path();

                if (actualPath.equals(originalPath)) {
                    throw WebException.internalError(new IllegalStateException("The forwarded path is the same as the originally requested path"));
                } else {
                    String reTargettedBase = newRequest.base();

                    try {
                        HttpResource resource = dispatchers.dispatch(target.score, newRequest);
                        return new RetargetedResource(reTargettedBase, target, resource);
                    } catch (RedirectException e) {
                        throw rebase(reTargettedBase, e);
                    }
                }
            }
        }
    }


    protected Entity modifyRequestBody(T target, RequestEntity modifiedRequestHeaders, InputStream originalRequestBody) throws IOException {
        return null;
    }


    protected EntityHeaders modifyRequestHeaders(T target, RequestEntity request) {
        return null;
    }


    protected CompoundPrincipal modifyRequestPrincipal(T target, RequestEntity request) {
        return null;
    }


    protected Entity modifyResponse(T target, Entity response) throws IOException {
        return null;
    }


    protected abstract T target(RequestEntity request);


    private RequestEntity hideBody(RequestEntity request) {
        try {
            Entity noBody = Entities.entity(null, request.headers());
            return Requests.merge(request, noBody);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }


    private RequestEntity modifyRequestHeadersAndPrincipal(T target, RequestEntity headersOnly) {
        EntityHeaders modifedRequestHeaders = modifyRequestHeaders(target, headersOnly);
        RequestEntity modifiedRequest = Requests.forward(headersOnly, target.target(), false, modifedRequestHeaders);
        CompoundPrincipal modifiedPrincipal = modifyRequestPrincipal(target, headersOnly);

        if (null == modifiedPrincipal) {
            return modifiedRequest;
        } else {
            return Requests.replacePrincipal(modifiedRequest, modifiedPrincipal, CompoundPrincipal.class);
        }
    }


    private RedirectException rebase(String reTargettedBase, RedirectException e) {
        return RedirectException.rebase(reTargettedBase, e);
    }


    public static class Target {

        public Target(String target) {
            this.target = target;
        }


        public String documentBase() {
            return Requests.documentBase(modifiedRequest);
        }


        public String target() {
            return target;
        }


        RequestEntity modifiedRequest;

        Score score;

        private final String target;
    }

    private final class RetargetedResource implements HttpResource {

        private RetargetedResource(String reTargettedBase, T target, HttpResource resource) {
            this.reTargettedBase = reTargettedBase;
            this.target = target;
            this.resource = resource;
        }

        @Override
        public Entity response(RequestEntity request) throws IOException {
            try {
                Entity response = resource.response(request);
                Entity modified = modifyResponse(target, response);

                if (null != modified) {
                    return modified;
                } else {
                    return response;
                }
            } catch (RedirectException e) {
                throw rebase(reTargettedBase, e);
            }
        }


        @Override
        public String version() {
            return resource.version();
        }

        private final HttpResource resource;

        private final String reTargettedBase;
        private final T target;
    }
}

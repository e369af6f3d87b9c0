/*
 * Decides whether a request path is static content under the injected content rules, and serves it
 * once the matched rule's security constraint is verified. canDispatch returns a Score whose
 * handle is the matched ContentInfo. dispatch casts that handle back, or recomputes the score when
 * given null, before returning the resource at the content's URI.
 */
package oracle.dbtools.rt.web.content;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

/**
 * Serve static resources matched by the content rules.
 *
 */

@Service
public class StaticContentHandler implements ResourceDispatcher {
    
    @Reference
    private ContentRules contentRules;


    public Score canDispatch(RequestEntity request) {
        String path = request.path();
        // Paths containing '?' are never matched here, so such requests always fall through to
        // NO_MATCH.
        if (! hasQueryString(path)) {
            LocalePreference localePreference = LocalePreference.preference(request);
            ContentInfo contentInfo = contentRules.match(localePreference, path);
            if (contentInfo != null) {
                // A fixed score of 1 carries the rule's security config, with the ContentInfo as
                // the handle that dispatch later casts back.
                return (new Score(1, contentInfo.security(), contentInfo));
            }
        }

        return RequestHandler.NO_MATCH;
    }
    
    private static boolean hasQueryString(String path) {
        return path.indexOf('?') != -1;
    }


    public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
        // A null score means no earlier canDispatch result was passed in, so the match is redone
        // here.
        if (score == null) {
            score = canDispatch(request);
        }
        
        // A negative score, such as one from a path that matched no rule, is reported as not
        // found.
        if (score.score() < 0) {
            throw WebException.notFound();
        }

        ContentInfo contentInfo = (ContentInfo) score.handle();
        // The security check runs before the resource for the URI is built.
        authorize(request, contentInfo);
        return HttpResources.resource(contentInfo.uri());
    }


    private void authorize(RequestEntity request, ContentInfo contentInfo) {
        SecurityConfig security = contentInfo.security();
        request.verifySecurityConstraint(security);
    }

}

/*
 * Serves the resource templates of a tenant's published modules: a request whose path (relative
 * to the tenant's base) is a module's URI prefix followed by a path matching one of its templates
 * is dispatched to the template's handler through ResourceTemplatesDispatcher. The request reaches
 * the handler relative to the module (its base extended by the URI prefix), with the page asked
 * for by the query parameter "page" as its page offset.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ResourceTemplatesRequestDispatcher implements ResourceDispatcher {

	@Reference
	private ResourceTemplatesDispatcher dispatcher;
	@Reference
	private HasResourceTemplates resourceTemplates;

	@Override
	public Score canDispatch(RequestEntity request) {
		if (!ResourceModules.hasTenant(request.principal())) {
			return NO_MATCH;
		}
		return dispatcher.canDispatch(resourceTemplates, request);
	}

	@Override
	public HttpResource dispatch(Score score, RequestEntity request) throws IOException {
		ResourceTemplateMatch match = (ResourceTemplateMatch) score.handle();
		if (match.module().privilegeId() != null) {
			request.verifySecurityConstraint(match.securityConfig());
		}
		return dispatcher.dispatch(resourceTemplates, score, relativeToModule(request, match.modulePrefix()));
	}

	private static RequestEntity relativeToModule(RequestEntity request, String modulePrefix) throws IOException {
		String path = request.path();
		EntityHeadersBuilder headers = Entities.headers();
		headers.header("X-APEX-PATH", path.substring(modulePrefix.length()));
		headers.header("X-APEX-BASE", request.base() + modulePrefix);
		String page = QueryString.parse(path).get(PAGE);
		if (page != null) {
			try {
				Long pageOffset = PrimitiveTypes.valueOf(page, Long.class);
				if (pageOffset != null && pageOffset >= 0) {
					headers.header("X-APEX-PAGE-OFFSET", pageOffset.toString());
				}
			} catch (NumberFormatException e) {
				// not a page number, so no page is asked for
			}
		}
		return Requests.merge(request, Entities.entity(request.body(), headers.build()));
	}

	private static final String PAGE = "page";
}

/*
 * Adapts a template, one of its handlers, a page size and the incoming request to the
 * ResourceRequest that a generator consumes. Content and explicit parameters come from the
 * handler. Implicit parameters and inbound bind values come from the template, and outbound values
 * come from ResourceRequests. Instances are created only through adapt, which resolves the page
 * size once.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.Map;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequests;
import oracle.dbtools.rt.web.RequestEntity;

public class ResourceTemplateRequest implements ResourceRequest {

	@Override
	public String content() {
		return handler.content();
	}

	@Override
	public Iterable<ResourceParameter> explicitParameters() {
		return Iterables.iterable(handler.parameters());
	}

	@Override
	public Iterable<String> implicitParameters() {
		return template.implicitParameterNames(handler);
	}

	@Override
	public Map<String, Object> inboundValues() {
		return template.inboundValues(handler,itemsPerPage,request.path(),request.headers());
	}

	@Override
	public int itemsPerPage() {
		return itemsPerPage;
	}

	@Override
	public Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> results) {
		return ResourceRequests.outboundValues(this, results);
	}

	@Override
	public String[] preferredContentType() {
		// When X-APEX-PREFERRED-CONTENT-TYPE is present, its values are returned as they are and
		// Accept is ignored.
		EntityHeader preferred = request.headers().header("X-APEX-PREFERRED-CONTENT-TYPE");
		if (preferred==null) {
			return accepted(request.headers().header("Accept"));
		}
		ArrayList<String> values = new ArrayList<String>();
		Iterables.add(values, preferred.values());
		return values.toArray(new String[values.size()]);
	}

	/*
	 * The media types of the client's Accept header, in its order: what the client prefers when nothing else does.
	 */
	private static String[] accepted(EntityHeader accept) {
		// With no Accept header the result is null, not an empty array.
		if (accept==null) {
			return null;
		}
		ArrayList<String> types = new ArrayList<String>();
		for (String value:accept.values()) {
			// For example, "text/html, application/json;q=0.9, *" gives ["text/html",
			// "application/json;q=0.9"]: entries without a slash are dropped, q parameters are
			// kept, and the list is not reordered by them.
			for (String type:value.split(",")) {
				if (type.indexOf('/')!=-1) {
					types.add(type.trim());
				}
			}
		}
		return types.toArray(new String[types.size()]);
	}

	@Override
	public RequestEntity request() {
		return request;
	}
	
	/**
	 * A null handler gives null, which is what happens for the ETag handler when the template's
	 * etagType is NONE.
	 */
	static ResourceRequest adapt(ResourceTemplate template,ResourceHandler handler,int itemsPerPage,RequestEntity request) {
		if (handler==null) {
			return null;
		}
		return new ResourceTemplateRequest(template, handler, request, itemsPerPage);
	}
	
	private ResourceTemplateRequest(ResourceTemplate template, ResourceHandler handler,RequestEntity request,int itemsPerPage) {
		this.template = template;
		this.handler = handler;
		// A positive handler page size overrides the one passed in. For example, handler 10 and
		// module 25 gives 10, while handler 0 and module 25 gives 25.
		int handlerItemsPerPage = handler.itemsPerPage();
		if (handlerItemsPerPage >0) {
		    this.itemsPerPage = handlerItemsPerPage;
		} else {
			this.itemsPerPage = itemsPerPage;
		}
		this.request = request;
	}
	
	private final ResourceHandler handler;
	private final int itemsPerPage;
	private final RequestEntity request;
	private final ResourceTemplate template;

}

/*
 * Holds a resource template, which is a URI pattern with a priority, an optional ETag query and
 * the id of its parent module. The pattern and priority are compiled into a URITemplate, and the
 * compiled template is cached and rebuilt whenever either setter runs. The etagQuery setter
 * derives etagType, and etag() turns that type into a special handler. inboundValues decodes a
 * request URI and its headers into the bind map a handler receives: implicit template parameters,
 * declared parameters, the current user and the paging values.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.uri.HasURITemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

public class ResourceTemplate extends TenantEntityBase implements HasURITemplate,TenantEntity {

	/**
	 * Kept in step with etagType by the etagQuery setter: null means no ETag, blank text means a
	 * hash, and any other text is a query.
	 */
	private String etagQuery;

	/**
	 * Returns null when etagType is NONE. Otherwise it returns a handler with the __ETAG__ method
	 * whose content is the query text for QUERY and the empty string for HASH. The dispatcher
	 * later treats empty content as an empty ETag.
	 */
	public ResourceHandler etag() {
		String content ="";
		switch (etagType) {
		case NONE:
			return null;
		case QUERY:
			content = etagQuery;
			break;
		case HASH:
		// HASH, and any other type, leaves the content empty.
		default:
		}
		ResourceHandler.ResourceHandlerBuilder b = ResourceHandler.builder();
		b.method(ETAG_METHOD);
		b.content(content);
		return b.build();
	}
	
	public String etagQuery() {
		return etagQuery;
	}
	
	/**
	 * For example, null gives NONE, "  " gives HASH and "select 1 from dual" gives QUERY.
	 */
	public void etagQuery(String etagQuery) {
		this.etagQuery = etagQuery;
		if (null == etagQuery) {
			etagType = ETagType.NONE;
		} else if (etagQuery.trim().isEmpty()) {
			etagType = ETagType.HASH;
		} else {
			etagType = ETagType.QUERY;
		}
	}
	
	public ETagType etagType() {
		return etagType;
	}
	
	public Map<String, Object> inboundValues(ResourceHandler handler,int itemsPerPage,String uri,EntityHeaders headers) {
		URITemplate template = uriTemplate();
		Map<String,String> params =template.decode(uri);
		
		
		Map<String,Object> bindings = new LinkedHashMap<String,Object>();
		// Implicit names are template parameters that the handler does not declare, and they are
		// bound as raw decoded strings. Declared parameters are written afterwards, so a declared
		// bind name that matches an implicit one overwrites it.
		Set<String> implicit = implicitParameterNames(handler);
		for (String name:implicit) {
			bindings.put(name, params.get(name));	
		}
		for (ResourceParameter binding:handler.inbound()) {
			String value = null;
			// A declared header parameter whose header is missing leaves its bind name unset. A
			// path parameter is always bound, and its value is converted even when the path lacks
			// it.
			if (ResourceParameter.Kind.HEADER.equals(binding.kind())) {
				EntityHeader header = headers.header(binding.originalName());
				if (header!=null) {
					value = header.value();
					Object primitive = PrimitiveTypes.valueOf(value,binding.primitiveType());
					bindings.put(binding.bindName(), primitive);
	            }
				
				continue;
			} else {
				value = params.get(binding.originalName());
	            Object primitive = PrimitiveTypes.valueOf(value,binding.primitiveType());
	            bindings.put(binding.bindName(), primitive);
			}
        }
		// current_user is bound only when the X-APEX-USER header is present.
		EntityHeader currentUser = headers.header("X-APEX-USER");
		if (currentUser!=null) {
		    bindings.put(CURRENT_USER, currentUser.value());
		}
		bindings.put("page_size", itemsPerPage);
		long pageOffset = 0;
		// A page_offset value from the path takes precedence. The X-APEX-PAGE-OFFSET header is
		// read only when the path value is null or empty, and the offset stays 0 when neither is
		// given.
		String text = params.get("page_offset");
		if (NullOrEmpty.nullOrEmpty(text)) {
			EntityHeader pageHeader = headers.header("X-APEX-PAGE-OFFSET");
			if (pageHeader!=null) {
				text = pageHeader.value();
			}
		}
		if (!NullOrEmpty.nullOrEmpty(text)) {
			try {
				pageOffset = PrimitiveTypes.valueOf(text,Long.class);
			} catch (NumberFormatException e) {
				// Non-numeric offset text such as "abc" becomes a 400 bad request instead of an
				// internal error.
				throw WebException.badRequest(Reason.reason("page.offset",new TranslatableMessage(ResourceTemplateMessages.class,"ResourceTemplate.1", "page offset must be a number", new Object[0])));
			}
		}
		// row_offset and row_count are derived from the page offset and the page size, and both
		// are bound next to page_size and page_offset.
		long rowOffset = Pagination.rowOffset(pageOffset, itemsPerPage);
        long rowCount = Pagination.rowCount(pageOffset, itemsPerPage);
        bindings.put("row_offset", rowOffset);
        bindings.put("row_count", rowCount);
        bindings.put("page_offset", pageOffset);
		return bindings;
	}

	@Override
	public TenantIdentifier parentId() {
		return moduleId;
	}

	@Override
	public void parentId(TenantIdentifier moduleId) {
		this.moduleId = moduleId;
	}

	public void pattern(String pattern) {
		this.pattern = pattern;
		updateUriTemplate();
	}

	public void priority(int priority) {
		this.priority = priority;
		updateUriTemplate();
	}

	/**
	 * A null pattern clears the cached template instead of compiling it.
	 */
	private void updateUriTemplate() {
		if (pattern==null) {
			uriTemplate = null;
		} else {
			uriTemplate = URITemplates.uriTemplate(pattern, priority);
		}
	
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceTemplate [pattern=").append(pattern).append(", priority=").append(priority).append(", etagQuery=").append(etagQuery).append("]");
		return builder.toString();
	}

	/**
	 * uriTemplate is transient, so after deserialization it is null and is rebuilt here on first
	 * use.
	 */
	@Override
	public URITemplate uriTemplate() {
		if (uriTemplate==null) {
			updateUriTemplate();
		}
		return uriTemplate;
	}
	
	/**
	 * For example, a template with the parameters {id, dept} and a handler that declares only id
	 * gives {dept}. The LinkedHashSet keeps the template's parameter order.
	 */
	Set<String> implicitParameterNames(ResourceHandler handler) {
		URITemplate template = uriTemplate();
		Set<String> set = new LinkedHashSet<String>();
		set.addAll(template.parameters());
		Iterator<String> explicit = explicitParameters(handler);
		Collections.removeAll(set, explicit);
		return set;
	}

	private Iterator<String> explicitParameters(ResourceHandler handler) {
		return Iterators.transform(Iterators.iterator(handler.parameters()), new Transform<ResourceParameter,String>() {
				@Override
				public String apply(ResourceParameter parameter) {
					return parameter.originalName();
				}});
		
	}
	
	/**
	 * Stays NONE until etagQuery is set.
	 */
	private ETagType etagType = ETagType.NONE;
	
	public static enum ETagType {HASH,NONE,QUERY};
	
	private TenantIdentifier moduleId;
	
	@ValidURITemplate
	@NotNull
	private String pattern;

	private int priority;
	
	/**
	 * Derived from pattern and priority, and excluded from serialization.
	 */
	private transient URITemplate uriTemplate;

	private static final String CURRENT_USER = "current_user";
	private static final String ETAG_METHOD = "__ETAG__";
	
}

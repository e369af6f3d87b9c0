/*
 * Routes requests to resource templates in two steps. canDispatch finds the matching template and
 * wraps it in a Score carrying its priority, security configuration and CORS settings. dispatch
 * takes the match back out of that Score, picks the handler for the HTTP method, checks security
 * and content type, chooses a generator by the handler's content type, and returns an HttpResource
 * that runs the generator when a response is requested. ETags come from the injected header/etag
 * generator. JDBC failures in either path are turned into web errors, with unbound path parameters
 * reported as a bad request.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service
public final class ResourceTemplatesDispatcher {
	
	public ResourceDispatcher.Score canDispatch(HasResourceTemplates resourceTemplates, RequestEntity request) {
		CompoundPrincipal principal = request.principal();
		ResourceTemplateMatch match = resourceTemplates.resourceTemplate(principal, request.path());
		// When no template matches, the dispatcher reports no match so that other dispatchers can
		// be scored.
		if (match==null) return ResourceDispatcher.NO_MATCH;  
		ResourceTemplate template = match.template();
		Requests.log(request, template.uriTemplate() + " matches: " + request.path() + " score: " + template.uriTemplate().priority());
		
		// The match travels as the score's handle for dispatch to use. When there is no module, no
		// origins are allowed.
		return new ResourceDispatcher.Score(template.uriTemplate().priority() , match.securityConfig(),match,match.module() == null ? Iterables.<String>empty() : match.module().originsAllowed(),match.corsEnabled());
	}

	public HttpResource dispatch(HasResourceTemplates resourceTemplates, ResourceDispatcher.Score score, RequestEntity request) throws IOException {
		// The cast relies on the score having been built by canDispatch.
		ResourceTemplateMatch match  = (ResourceTemplateMatch)score.handle();
		ResourceHandler handler = match.handler(request.method());
		// A template with no handler for the request's method answers 404.
		if (handler==null) {
			Requests.log(request, "No handler found for method: "+request.method()+" for path: "+request.path());
			throw WebException.notFound();
		}
		validate(request,handler);
		ResourceTemplate template = match.template();
		ResourceHandler etag = template.etag();
		String resourceType = handler.contentType();
		if (resourceType == null) {
			// A handler without a content type uses the json/query generator.
			resourceType = "json/query";
		}
		ResourceGenerator generator=  chooseGenerator(resourceType);
		Requests.log(request, "Using generator: "+generator.getClass().getName());
		String parsingSchema = null;
		ResourceModule module = match.module();
		// With no module, or with the parsing schema "!USER_SCHEMA", parsingSchema stays null.
		if (module != null && !ignoreParsingSchema(module)) {
			parsingSchema = module.parsingSchema();
		}
		// Without a module the default page size is 0, so only a positive handler page size
		// applies.
		int pageSize = module == null ? 0 : module.itemsPerPage();
		Requests.log(request, "Performing JDBC request as: "+parsingSchema);
		RequestEntity rtRequest = ResourceTemplatesJDBCPrincipal.request(request,parsingSchema, module == null ? null : module.name(),template.uriTemplate().toString());
		return new HttpResourceGenerator(template, handler, etag, pageSize, rtRequest, generator);
	}

	private ResourceGenerator chooseGenerator(String resourceType) {
		// The generator is looked up by the ResourceGenerator property and the resource type. When
		// none is registered the request fails with 404.
		ResourceGenerator generator = ServiceLocator.acquire(ResourceGenerator.class, new String[] { "oracle.dbtools.rt.web.ResourceGenerator", resourceType });
		if (generator == null) throw WebException.notFound();
		return generator;
	}
	
	/**
	 * Returns null when the template has no ETag and "" when the ETag handler's content is empty
	 * (the HASH case). Otherwise it runs the ETag generator and reads the ETag header of the
	 * entity it returns.
	 */
	private String currentETag(ResourceRequest etag) {
		if (etag==null) {
			return null;
		}
		if (NullOrEmpty.nullOrEmpty(etag.content())) {
			return "";
		}
		return etag(etag);
	}

	private String etag(ResourceRequest request) {
		Entity entity=null;
		try {
			entity = this.etag.generate(request);
			// The generated entity is closed in finally whether or not reading its header
			// succeeds, and an IOException is rethrown unchecked.
			return entity.headers().header(HttpHeader.ETAG).value();
		} catch (IOException e) {
			throw UnrecoverableException.unrecoverable(e);
		} finally {
			Closeables.close(entity);
		}
	}

	private boolean ignoreParsingSchema(ResourceModule module) {
		if ("!USER_SCHEMA".equals(module.parsingSchema())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only GET and HEAD requests compute a version.
	 */
	private boolean isRead(ResourceRequest request) {
		return HttpMethod.GET.equals(request.request().method()) || HttpMethod.HEAD.equals(request.request().method());
	}
	
	private void validate(RequestEntity request,ResourceHandler handler) {
		// Security is verified first, using the handler's constraint in the resource templates
		// realm.
		SecurityConfig securityConfig = new SecurityConfig(handler.securityConstraint(),AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE);
		request.verifySecurityConstraint(securityConfig);
		// Requests that are not reads are also checked against the handler's acceptable content
		// types.
		if (!Requests.isRead(request)) {
			Requests.acceptable(request, ContentType.contentTypes(handler.acceptableTypes()));
		}
	}
	
	/**
	 * Returns the error instead of throwing it, or null when the decoded path has no template
	 * parameters left. For example, a decoded path of /emp/{id} gives a 400 bad request naming
	 * "id".
	 */
	public static WebException checkForUnboundParameters(String path) {
		URITemplate mightHaveUnboundParameters = URITemplates.uriTemplate(URLEncoding.decode(path));
		boolean hasUnboundParameters = !mightHaveUnboundParameters.parameters().isEmpty();
		if (hasUnboundParameters) {
			return WebException.badRequest(Reason.reason(
					"uri", 
					new TranslatableMessage(ResourceTemplateMessages.class, "ResourceTemplatesDispatcher.1", "Request path contains unbound parameters: {0}",
							new Object[] { Iterables.join(mightHaveUnboundParameters.parameters(), ", ") })));
		}
		return null;
	}
	
	/**
	 * This detects when the evaluation of the template fails. Although these errors occur in the database, there are
	 * simple things we can do to make it clearer what went wrong (like unbound parameters).
	 */
	private static RuntimeException checkForTemplateEvaluationError(URITemplate uriTemplate, RequestEntity request, JDBCException e) {
		String path = request.path();
		Throwable cause = e.getCause();
		// Only SQLException causes are rewritten, and any other JDBCException is returned
		// unchanged. An unbound-parameter error takes precedence over the SQL error code and
		// message.
		if (cause!=null && cause instanceof SQLException) {
			WebException mightHaveUnboundParameters = checkForUnboundParameters(path);
			if (mightHaveUnboundParameters==null) {
				SQLException se = (SQLException)cause;
				Requests.log(request, "Error during evaluation of resource template: "+cause.getMessage());
				return WebException.internalError(e, Reason.reason(
						"resource.template.evaluation", 
						new TranslatableMessage(ResourceTemplateMessages.class, "ResourceTemplatesDispatcher.0", "Error during evaluation of resource template: {0} {1}, SQL Error Code: {2}, SQL Error Message: {3}", 
								new Object[] { request.method(), uriTemplate, se.getErrorCode(), se.getMessage() }))); 
			} else {
				Requests.log(request, mightHaveUnboundParameters.toString());
				return mightHaveUnboundParameters;
			}

		}
		return e;
	}
	
	private final class HttpResourceGenerator implements HttpResource {
		@Override
		public Entity response(RequestEntity request) throws IOException {
			try {
				// Generation uses the ResourceRequest built at construction, which already carries
				// the parsing schema.
				return generator.generate(this.request);
			} catch (JDBCException e) {
				throw checkForTemplateEvaluationError(uriTemplate, this.request.request(), e);
			}
		}

		@Override
		public String version() {
			// A non-null version is computed once and cached. For non-read methods, or when the
			// template has no ETag, it stays null.
			if (version==null) {
				try {
					if (isRead(request)) {
						version = currentETag(etag);
					}
				} catch (JDBCException e) {
					throw checkForTemplateEvaluationError(uriTemplate, request.request(), e);
				}
			}
			return version;
		}

		private HttpResourceGenerator(ResourceTemplate template, ResourceHandler handler,ResourceHandler etag,int itemsPerPage,RequestEntity request,ResourceGenerator generator) {
			this.uriTemplate = template.uriTemplate();
			// Both requests share the page size and request, and the ETag request is null when the
			// template has no ETag.
			this.etag = ResourceTemplateRequest.adapt(template,etag,itemsPerPage,request);
			this.request = ResourceTemplateRequest.adapt(template,handler,itemsPerPage, request);
			this.generator = generator;
		}

		private final ResourceRequest etag;
		private final ResourceGenerator generator;
		private final ResourceRequest request;
		private final URITemplate uriTemplate;

		private transient String version;
	}
	
	/**
	 * Selected by the same property value that ETAG_GENERATOR names.
	 */
	@Reference(properties = @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = "header/etag"))
	private ResourceGenerator etag;
	
	public static final String ETAG_GENERATOR = "header/etag";
	
}

/*
 * Serves resource template requests through a two-phase dispatch. In canDispatch, a request entity
 * is built with ECID, tenant and JDBC principals, and the registered request dispatchers score it.
 * A match is returned wrapped in a ResourceTemplatesScore. When the request is later serviced,
 * that score is read back from a request attribute and wrapped with the optional authorization
 * constraint. The request entity is rebuilt, ETag preconditions are checked, and the handler's
 * entity is sent. Known failures become WebExceptions, which are rethrown as
 * ResourceTemplatesException with the context path.
 */
package oracle.dbtools.rt;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.ecid.ECIDPrincipal;
import oracle.dbtools.common.identifiers.SchemaIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceLocatorException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rt.authentication.IdentityDomainSecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ETags;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Provides
@Priority(-2)
public class ResourceTemplatesServlet extends DispatchableServletBase implements DispatchableServlet {

	/**
	 * Optional injection, so this may be null; addAuthConstraint then leaves scores unchanged.
	 */
	private final AuthorizationConstraint authConstraint;
	private final ECIDs ecids;
	private final Log log;

	/**
	 * Injected under the name apex; it supplies both the tenant principal and the pool identifier
	 * used to look up the JDBC principal.
	 */
	private final SchemaIdentifier schemaId;

	private static final long serialVersionUID = 5420847081939300971L;

	@Inject
	ResourceTemplatesServlet(DispatchableServletDependencies deps, ECIDs ecids, @Named("apex") SchemaIdentifier schema, HttpRequests requests, @Optional AuthorizationConstraint authConstraint) {
		super(deps);
		this.log = deps.log();
		this.schemaId = schema;
		this.ecids = ecids;
		this.authConstraint = authConstraint;
	}



	/**
	 * NO_MATCH becomes CANNOT_DISPATCH. A WebException raised while matching is adapted with the
	 * context path. Any other throwable is wrapped in InternalServerException, so nothing checked
	 * leaks out of scoring.
	 */
	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		try {
			RequestEntity req = request(httpRequest);
			ResourceDispatcher.Score  score = choose(req);
			if ( ResourceDispatcher.NO_MATCH.equals(score)) {
				return DispatchScore.CANNOT_DISPATCH;
			} else {
				return new ResourceTemplatesScore(score);
			}
		} catch (WebException e) {
			URI contextPath = UriRequest.uriRequest(httpRequest).getContextPathURI();
			throw adapt(contextPath,e);
		} catch ( Throwable t) {
			throw new InternalServerException(t);
		}

	}



	/**
	 * Only WebException is adapted here; IOException and ServletException from sending the
	 * response propagate unchanged.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
		ServletContext servletContext = getServletContext();
		ServletResponses response = new ServletResponses(servletContext, resp);
		try {
			restfulServices(request, response);
		} catch (WebException e) {
			URI contextPath = UriRequest.uriRequest(request).getContextPathURI();
			throw adapt(contextPath,e);
		}
	}

	private ServletResponseException adapt(URI contextPath,WebException e) {
		return new ResourceTemplatesException(contextPath,e);
	}



	/**
	 * The raw score's handle must be a Pair of the inner score and its dispatcher, or the cast
	 * fails. Both the inner and the outer score are rebuilt with an IdentityDomainSecurityConfig
	 * that combines the inner score's realm with the constraint. Score value, handle, allowed
	 * origins and CORS flag are kept as they were.
	 */
	private ResourceDispatcher.Score addAuthConstraint(oracle.dbtools.rt.web.ResourceDispatcher.Score raw) {
		if ( this.authConstraint == null) {
		  return raw;
		}
		Pair<ResourceDispatcher.Score, ResourceDispatcher> target = (Pair) raw.handle();
		ResourceDispatcher.Score targetScore = target.first();
		SecurityConfig securityConfig = new IdentityDomainSecurityConfig(targetScore.securityRealm(),this.authConstraint);
		ResourceDispatcher.Score modifiedTargetScore = new ResourceDispatcher.Score(
				targetScore.score(), securityConfig, targetScore.handle(),targetScore.originsAllowed(),targetScore.isCorsEnabled());
		ResourceDispatcher targetDispatcher = target.second();
		Pair<ResourceDispatcher.Score, ResourceDispatcher> modifiedTarget =Pair.<ResourceDispatcher.Score,ResourceDispatcher>pair( modifiedTargetScore,  targetDispatcher );
		return new ResourceDispatcher.Score(raw.score(), securityConfig, modifiedTarget, raw.originsAllowed(), raw.isCorsEnabled());
	}



	/**
	 * A null ECID leaves the request unchanged; otherwise the ECID principal is added as a request
	 * attribute.
	 */
	private HttpServletRequest addEcidPrincipal(HttpServletRequest request, String ecid) {
		if ( ecid != null ) {
			return requests.modify(request).addAttribute("ECID-Principal",new ECIDPrincipal(ecid)).build();
		}
		return request;
	}



	/**
	 * Always attaches an ApexWorkspaceTenantPrincipal for the configured schema under the tenant
	 * principal attribute.
	 */
	private HttpServletRequest addTenantPrincipal(HttpServletRequest request, SchemaIdentifier schemaId) {
		TenantPrincipal tenantPrincipal = new ApexWorkspaceTenantPrincipal(schemaId);
		return requests.modify(request).addAttribute("__tenant_principal", tenantPrincipal).build();
	}

	private ResourceDispatcher.Score choose(RequestEntity request) throws IOException {
		return dispatchers().canDispatch(request);
	}



	/**
	 * Looks the dispatchers up on each call rather than caching them in a field.
	 */
	private final RequestDispatchers dispatchers() {
		return ServiceLocator.acquire(RequestDispatchers.class);
	}



	/**
	 * JDBC support is optional. When no provider can be located, the request keeps its existing
	 * principals.
	 */
	private RequestEntity injectJDBCPrincipal(RequestEntity req) {
		JDBCCallProvider jdbc = jdbcProvider();
		if ( jdbc != null) {
			JDBCPrincipal principal = jdbc.principal(this.schemaId.poolIdentifer());
			req = Requests.replacePrincipal(req, principal, JDBCPrincipal.class);
		}
		return req;
	}


	private JDBCCallProvider jdbcProvider() {
		try {
			return ServiceLocator.acquire(JDBCCallProvider.class);
		} catch ( ServiceLocatorException e) {
			// A failed lookup is expected when JDBC is absent, so it is logged only at finest
			// level.
			this.log.finest(e);
			return null;
		}
	}

	/**
	 * The attributes are added to the servlet request before Requests.request wraps it, so the
	 * entity sees them. The ECID and JDBC principals are then replaced on the entity itself.
	 */
	private RequestEntity request(HttpServletRequest request) throws IOException  {

		String ecid = this.ecids.ecid(request);
		request = addEcidPrincipal(request,ecid);
		request = addTenantPrincipal(request,this.schemaId);
		RequestEntity req = Requests.request(request);
		req = Requests.replacePrincipal(req, new ECIDPrincipal(ecid), ECIDPrincipal.class);
		req = injectJDBCPrincipal(req);
		return req;
	}


	private void restfulServices(HttpServletRequest request,  ServletResponses response)
			throws IOException, ServletException {
		// Expects the attribute to hold the ResourceTemplatesScore returned by canDispatch for
		// this same request.
		ResourceDispatcher.Score requestScore = score(request);
		ResourceDispatcher.Score score = addAuthConstraint(requestScore);
		ETags etags = new ETags();
		Entity res = null;
		RequestEntity req = null;
		try {
			req = request(request);
			// The precondition check uses the authorization-wrapped score and returns the resource
			// whose response method produces the entity to send.
			HttpResource httpResponse = etags.checkPrecondition(score,req,dispatchers());
			res = httpResponse.response(req);
			response.sendResponse(req.path(), res);
		} catch (URIs.IllegalURIException e) {
			throw WebException.badRequest(Reason.reason("uri", e.getTranslatableMessage())).cause(e);
		} catch (JDBCException e) {
			throw checkForDbLimitExceeded(e);
		} catch (ConnectionPoolException e) {
			throw WebException.serviceUnavailable().cause(e).reasons(Reason.reason("pool",e.getTranslatableMessage()));
		} catch (InfectedFileException e) {
			throw WebException.badRequest(Reason.reason("request.body",new TranslatableMessage(ResourceTemplateMessages.class,ResourceTemplateMessages.HttpEndpointBase_0,"Content is infected")))
			.cause(e);
		} catch (UnavailableException e) {
			throw WebException.serviceUnavailable().cause(e).reasons(Reason.reason("cause",e.getTranslatableMessage()));
		}
		finally {
		  Closeables.close(req, res);
		}
	}




	/**
	 * Casts the stored attribute and unwraps it to the dispatcher score; an absent attribute leads
	 * to a NullPointerException here.
	 */
	private ResourceDispatcher.Score score(HttpServletRequest request) {
		ResourceTemplatesScore  score = (ResourceTemplatesScore )request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
		return score.score;
	}


	/**
	 * Only a LIMIT_EXCEEDED failure is turned into service unavailable with a db.limit reason. Any
	 * other JDBCException is returned unchanged and rethrown as it is.
	 */
	private static RuntimeException checkForDbLimitExceeded(JDBCException e) {
		if ( JDBCException.Kind.LIMIT_EXCEEDED == e.kind()) {
			Reason reason = Reason.reason("db.limit", new TranslatableMessage(ResourceTemplateMessages.class,ResourceTemplateMessages.HttpEndpointBase_2,"This request exceeded a database limit"));
			return   WebException.serviceUnavailable().cause(e)
					.reasons(reason);
		} else {
			return e;
		}
	}


}

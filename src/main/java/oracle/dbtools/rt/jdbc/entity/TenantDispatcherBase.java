/*
 * Retargets a request whose first path segment names a tenant. target splits the path, asks the
 * subclass's tenant method to resolve that segment, and returns a TenantTarget with the base URL,
 * the tenant and the rest of the path. When a tenant is found but no slash follows the segment, it
 * throws a permanent redirect to the slash-terminated base. The dispatcher then uses the target to
 * swap in the tenant principal and to add X-APEX-PATH and X-APEX-BASE headers; a null target means
 * this dispatcher does not handle the request.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

abstract class TenantDispatcherBase extends ReTargetingDispatcher<TenantDispatcherBase.TenantTarget> {

	protected class TenantTarget extends ReTargetingDispatcher.Target {
		final String base;
		final TenantPrincipal tenant;
		TenantTarget(String base, TenantPrincipal tenant, String target) {
			super(target);
			this.base = base;
			this.tenant = tenant;
		}
	}
	
	public TenantDispatcherBase() {
	}

	protected abstract TenantPrincipal tenant(RequestEntity request, String tenantPathPrefix);
	
	@Override
	protected TenantTarget target(RequestEntity request) {
		TenantPrincipal tenant = null;
		Requests.log(request, "Determining if request can be dispatched as a Tenanted RESTful Service");
		
		String path = request.path();
		
		// tenant for this request, if any
		String basePath = basePath(path);
		
		// does base path have an ending slash?
		boolean hasSlash = hasSlash(path);

		if (NullOrEmpty.nullOrEmpty(basePath)) {
			
			Requests.log(request, "Request path does not have a path segment, cannot dispatch");
			
		} else {
			
			Requests.log(request, "Request path has one path segment, continuing processing");
			
			// find "tenant" of a particular type
			tenant = tenant(request, basePath);
			
		}
		
		TenantTarget tenantTarget = null;
		if (tenant != null) {
			
			// Base is the request base followed by the segment and a slash, e.g. segment "ws1"
			// gives base() + "ws1/".
			String base = request.base() + basePath + "/";
			// need to make sure this request has a trailing slash
			if (!hasSlash) {
				
				Requests.log(request, "Request path is missing trailing slash, redirecting");
				
				throw RedirectException.permanentRedirect(base);
			}
			
			// Drops the segment and its slash: "ws1/api/x" gives "api/x" and "ws1/" gives "".
			// hasSlash having passed guarantees the slash exists.
			String target = path.substring(basePath.length()+1);
			
			Requests.log(request, "Dispatching as tenanted request, with base: " + base + ", target: " + target + ", tenant: " + tenant);
			
			tenantTarget = new TenantTarget(base, tenant, target);
		}
		
		return tenantTarget;
	}

	/**
	 * String.split drops trailing empty strings: "ws1/" gives ["ws1"] and ends with "/" so true;
	 * "ws1" gives false; "ws1/a" gives two segments so true; "/ws1" starts with an empty segment
	 * so false.
	 */
	private boolean hasSlash(String path) {
		String[] segments = path.split("/");
		if ((segments.length > 1 && !NullOrEmpty.nullOrEmpty(segments[0])) ||
			(segments.length == 1 && !NullOrEmpty.nullOrEmpty(segments[0]) && path.endsWith("/"))) {
			return true;
		}
		return false;
	}

	/**
	 * A path beginning with "/" or an empty path yields an empty first segment and so null.
	 */
	private String basePath(String path) {
		String[] segments = path.split("/");
		if (segments.length >= 1 && !NullOrEmpty.nullOrEmpty(segments[0])) {
			return segments[0];
		} else {
			return null;
		}
	}
	
	@Override
	protected CompoundPrincipal modifyRequestPrincipal(TenantTarget target, RequestEntity request) {
		// Replaces any TenantPrincipal in the request's principal with the resolved tenant.
		return request.principal().replace(TenantPrincipal.class, target.tenant);
	}
	
	@Override
	protected EntityHeaders modifyRequestHeaders(TenantTarget target, RequestEntity request) {
		return Entities.headers("X-APEX-PATH", target.target(), "X-APEX-BASE", target.base);
	}

}

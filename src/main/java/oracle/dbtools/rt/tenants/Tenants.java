package oracle.dbtools.rt.tenants;

import java.security.Principal;

import oracle.dbtools.common.ecid.ECIDPrincipals;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.home.TenantsProvider;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

public abstract class Tenants {
	
	private Tenants() {
	}
	
	/**
	 * Return the principals of an anonymous user with the tenant resolved
	 * @param tenantIdentifier The tenant identifier
	 * @return A compound principal containing the anonymous principal and the tenant principal
	 */
	@Deprecated
	public static CompoundPrincipal anonymousTenant( String tenantIdentifier ) {
		return tenant(ECIDPrincipals.ecidPrincipal(ANONYMOUS), tenantIdentifier);
	}
	
	/**
	 * Given the current principals and a tenant identifier, return a tenant principal
	 * @param existing The current principals
	 * @param tenantIdentifier The tenant identifier
	 * @return A compound principal containing the tenant principal
	 */
	public static CompoundPrincipal tenant( CompoundPrincipal existing, String tenantIdentifier ) {
		Iterable<TenantsProvider> tenantProviders = ServiceLocator.acquireAll(TenantsProvider.class);
		if ( !NullOrEmpty.nullOrEmpty(tenantProviders) && null != existing && !NullOrEmpty.nullOrEmpty(tenantIdentifier) ) {
			TenantPrincipal tenant = tenant(existing, tenantIdentifier, tenantProviders);
			return existing.replace( TenantPrincipal.class, tenant );
		}
		return existing;
	}
	
	/**
	 * Return a copy of <code>request</code> with a principal holding the tenant.
	 */
	public static RequestEntity tenant( RequestEntity request, String tenantIdentifier ) {
		Iterable<TenantsProvider> tenantProviders = ServiceLocator.acquireAll(TenantsProvider.class);
		return tenant( request, tenantIdentifier, tenantProviders );
	}
	
	private static RequestEntity tenant( RequestEntity request, String tenantIdentifier, Iterable<TenantsProvider> tenantProviders  ) {
		CompoundPrincipal principal = request.principal();
		TenantPrincipal tenant = tenant( principal, tenantIdentifier, tenantProviders );
		return Requests.replacePrincipal(request, tenant, TenantPrincipal.class);
	}
	
	/**
	 * Given some existing principals and a tenant identifier, return a tenant principal
	 * @param principal The existing principals
	 * @param tenantIdentifier The tenant identifier
	 * @param tenantProviders The providers asked in turn for the tenant
	 * @return The first tenant found, or the no-tenant principal
	 */
	static TenantPrincipal tenant( CompoundPrincipal principal, String tenantIdentifier, Iterable<TenantsProvider> tenantProviders ) {
		if ( tenantIdentifier == null ) {
			// This can happen if a request has no tenant
			return TenantPrincipal.noTenant();
		}
		TenantPrincipal tenant = null;
		for ( TenantsProvider provider : tenantProviders ) {
			tenant = provider.tenant( principal, tenantIdentifier );
			if ( tenant != null ) {
				break;
			}
		}
		if ( tenant == null ) {
			tenant = TenantPrincipal.noTenant();
		}
		return tenant;
	}
	
	private static final CompoundPrincipal ANONYMOUS = CompoundPrincipal.compound(AnonymousPrincipal.ANONYMOUS);
}

/*
 * Finds the tenant of a given name. Tenants asks every provider in turn.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public interface TenantsProvider {

	/**
	 * @param principal the principal of the request asking
	 * @param tenantName the name of the tenant
	 * @return the tenant, or null if this provider knows no tenant of that name
	 */
	TenantPrincipal tenant(CompoundPrincipal principal, String tenantName);
}

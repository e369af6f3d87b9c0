/*
 * Grants access to tenant entities by tenant: the principal's tenant may read and change its own
 * entities; with READ_INTERNAL access every tenant may also read the internal tenant's entities.
 * For CREATOR access the entities are found by a query that already keeps to their creator.
 */
package oracle.dbtools.rt.home.tenants;

import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifier;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public class TenantEntityAuthorizationPolicy<T extends TenantEntity> implements AuthorizationPolicy<T> {

	public TenantEntityAuthorizationPolicy(TenantEntityAccess access) {
		this.access = access;
	}

	@Override
	public Access authorize(Principal subject, T entity) {
		TenantPrincipal tenant = subject instanceof CompoundPrincipal ? TenantPrincipal.tenant((CompoundPrincipal) subject)
				: subject instanceof TenantPrincipal ? (TenantPrincipal) subject : null;
		if (!TenantPrincipal.hasTenant(tenant)) {
			return Access.PRINCIPAL_UNKNOWN;
		}
		TenantIdentifier id = entity.id();
		if (id == null) {
			return Access.NONE;
		}
		if (JDBCIdentifier.tenantId(id).equals(tenant.id())) {
			return Access.READ_WRITE;
		}
		if (TenantEntityAccess.READ_INTERNAL == access && TenantIdentifiers.isInternal(id)) {
			return Access.READ;
		}
		return Access.NONE;
	}

	private final TenantEntityAccess access;
}

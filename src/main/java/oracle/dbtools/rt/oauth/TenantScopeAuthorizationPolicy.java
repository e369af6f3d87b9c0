/*
 * Decides whether a principal may use an OAuth scope (privilege). A principal without a user is
 * left to other policies. A signed-on user may use the scopes of the tenant the request runs in
 * and the built-in scopes of the internal tenant; any other scope is refused.
 */
package oracle.dbtools.rt.oauth;

import java.math.BigDecimal;
import java.security.Principal;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service(provides = ScopeAuthorizationPolicy.class)
public class TenantScopeAuthorizationPolicy implements ScopeAuthorizationPolicy {

	@Override
	public Access authorize(final Principal subject, final TenantIdentifier scope) {
		if (!(subject instanceof CompoundPrincipal) || scope == null) {
			return Access.PRINCIPAL_UNKNOWN;
		}
		final CompoundPrincipal principal = (CompoundPrincipal) subject;
		if (!LogonRealm.hasUserPrincipal(principal)) {
			return Access.PRINCIPAL_UNKNOWN;
		}
		if (TenantIdentifiers.isInternal(scope) || sameTenant(TenantPrincipal.id(TenantPrincipal.tenant(principal)), JDBCIdentifiers.id(scope))) {
			return Access.READ_WRITE;
		}
		return Access.NONE;
	}

	private static boolean sameTenant(final Number tenant, final Number scopeTenant) {
		return tenant != null && scopeTenant != null
				&& new BigDecimal(tenant.toString()).compareTo(new BigDecimal(scopeTenant.toString())) == 0;
	}
}

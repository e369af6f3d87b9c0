/*
 * Helpers to test and write tenant identifiers.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public final class TenantIdentifiers {

	private TenantIdentifiers() {
	}

	/**
	 * @return TRUE if the identifier denotes a built-in entity of the internal tenant
	 */
	public static boolean isInternal(TenantIdentifier id) {
		return id != null && id.isInternal();
	}

	/**
	 * @return the text form of the identifier, as the principal's tenant writes it
	 */
	public static String string(CompoundPrincipal principal, TenantIdentifier id) {
		return TenantPrincipal.tenant(principal).string(id);
	}
}

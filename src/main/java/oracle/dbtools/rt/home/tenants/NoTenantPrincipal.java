/*
 * Provides the single sentinel principal used when no tenant applies. Its identifiers pair this
 * principal's id with a numeric entity ID, which is rendered and parsed through
 * NumericIdentifiers. hasTenant tests by reference against the one shared instance.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.rt.tenants.TenantPrincipal;

/**
 * Represents the absence of a tenant identity.
 */
public final class NoTenantPrincipal extends TenantPrincipal {

	private NoTenantPrincipal() {
		super(NO_TENANT_NAME, NO_TENANT_ID);
	}

	@Override
	public String string(TenantIdentifier id) {
		final Number entityId = id.entityId();
		return NumericIdentifiers.string(entityId);
	}

	@Override
	public TenantIdentifier valueOf(String text) {
		final Number entityId = NumericIdentifiers.valueOf(text);

		// Pairs this principal's own id() with the parsed number, so every identifier parsed here
		// belongs to the sentinel.
		return TenantIdentifier.id(id(), entityId);
	}

	/**
	 * Returns TRUE if a principal represents a tenant other than the NO_TENANT tenant.
	 * 
	 * @param tenant The tenant identity.
	 * @return TRUE if a principal is not the NO_TENANT tenant.
	 */
	public static boolean hasTenant(TenantPrincipal tenant) {
		// Reference comparison is enough because the private constructor runs only once, for
		// THE_NO_TENANT. Any other principal counts as a tenant, even one built with the same
		// name.
		return THE_NO_TENANT != tenant;
	}

	/**
	 * Returns the NO_TENANT tenant identity.
	 * 
	 * @return The NO_TENANT tenant identity.
	 */
	public static TenantPrincipal instance() {
		return THE_NO_TENANT;
	}

	/**
	 * Keep these declared above THE_NO_TENANT. Static fields initialize in textual order, and the
	 * constructor reads NO_TENANT_ID, which would otherwise still be null.
	 */
	private static final Number NO_TENANT_ID = NumericIdentifiers.identifier(-1);
	private static final String NO_TENANT_NAME = "__no_tenant__";

	private static final long serialVersionUID = -6404185622765562810L;
	private static final TenantPrincipal THE_NO_TENANT = new NoTenantPrincipal();
}

/*
 * The identity of the tenant (workspace) a request runs in: a name and a numeric id, held as a
 * BigInteger. Each kind of tenant writes and parses the identifiers of its entities.
 */
package oracle.dbtools.rt.tenants;

import java.io.Serializable;
import java.security.Principal;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.NoTenantPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public abstract class TenantPrincipal implements Principal, Serializable {

	protected TenantPrincipal(String name, Number id) {
		this.name = name;
		this.id = NumericIdentifiers.identifier(id);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the tenant's id
	 */
	public Number id() {
		return id;
	}

	/**
	 * @return the text form of an identifier of one of the tenant's entities
	 */
	public abstract String string(TenantIdentifier id);

	/**
	 * @return the identifier written in the text, as {@link #string(TenantIdentifier)} writes it
	 */
	public abstract TenantIdentifier valueOf(String text);

	/**
	 * @return the tenant in the principal, or the no-tenant principal if it has none
	 */
	public static TenantPrincipal tenant(CompoundPrincipal principal) {
		TenantPrincipal tenant = principal == null ? null : principal.principal(TenantPrincipal.class);
		return tenant == null ? noTenant() : tenant;
	}

	/**
	 * @return TRUE if the principal is a tenant, neither null nor the no-tenant principal nor one without an id
	 */
	public static boolean hasTenant(TenantPrincipal tenant) {
		return tenant != null && NoTenantPrincipal.hasTenant(tenant) && tenant.id() != null;
	}

	/**
	 * @return the id of the tenant
	 */
	public static Number id(TenantPrincipal tenant) {
		return tenant.id();
	}

	/**
	 * @return the principal that stands for no tenant
	 */
	public static TenantPrincipal noTenant() {
		return NoTenantPrincipal.instance();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TenantPrincipal other = (TenantPrincipal) obj;
		return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, id);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", id=" + id + "]";
	}

	private final String name;
	private final Number id;
	private static final long serialVersionUID = 1L;
}

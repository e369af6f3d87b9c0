/*
 * Gives the JDBC layer the parts of a TenantIdentifier, which are protected: the tenant id and the
 * entity id.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public final class JDBCIdentifier extends TenantIdentifier {

	private JDBCIdentifier(TenantIdentifier id) {
		super(id);
	}

	/**
	 * @return the id of the tenant the identified entity belongs to
	 */
	public static Number tenantId(TenantIdentifier id) {
		return new JDBCIdentifier(id).tenantId();
	}

	/**
	 * @return the id of the identified entity within its tenant
	 */
	public static Number entityId(TenantIdentifier id) {
		return new JDBCIdentifier(id).entityId();
	}

	/**
	 * @return the identifier of the entity of the tenant
	 */
	public static TenantIdentifier id(Number tenantId, Number entityId) {
		return TenantIdentifier.id(tenantId, entityId);
	}

}

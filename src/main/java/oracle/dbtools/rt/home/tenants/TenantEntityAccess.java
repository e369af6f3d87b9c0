/*
 * Who may see the entities of a table: only their creator, the whole tenant, or the whole tenant
 * plus the internal tenant's built-in entities (for reads).
 */
package oracle.dbtools.rt.home.tenants;

public enum TenantEntityAccess {
	/** Only the user who created an entity may see it. */
	CREATOR,
	/** Every user of the owning tenant may see it. */
	TENANT,
	/** As TENANT, and the internal tenant's entities may be read by every tenant. */
	READ_INTERNAL
}

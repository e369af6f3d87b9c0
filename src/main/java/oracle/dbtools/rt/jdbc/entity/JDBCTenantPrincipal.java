/*
 * The tenant of a database workspace: its name and numeric id. Identifiers of the tenant's own
 * entities are written as the entity id alone, identifiers of other tenants' entities (such as the
 * internal tenant's) as "tenant|entity".
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public class JDBCTenantPrincipal extends TenantPrincipal {

	public JDBCTenantPrincipal(String name, Number id) {
		super(name, id);
	}

	@Override
	public String string(TenantIdentifier id) {
		if (JDBCIdentifier.tenantId(id).equals(id())) {
			return NumericIdentifiers.string(JDBCIdentifier.entityId(id));
		}
		return id.toString();
	}

	@Override
	public TenantIdentifier valueOf(String text) {
		if (text.indexOf('|') != -1) {
			return TenantIdentifier.parseId(text);
		}
		return JDBCIdentifier.id(id(), NumericIdentifiers.valueOf(text));
	}

	private static final long serialVersionUID = 1L;
}

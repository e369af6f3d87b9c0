/*
 * Wraps a schema identifier as a JDBC tenant principal by passing its schema and its id to the
 * parent constructor.
 */
package oracle.dbtools.rt;

import oracle.dbtools.common.identifiers.SchemaIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCTenantPrincipal;

class ApexWorkspaceTenantPrincipal extends JDBCTenantPrincipal {

	private static final long serialVersionUID = -3244371208418986226L;

	ApexWorkspaceTenantPrincipal(SchemaIdentifier id) {
		super(id.schema(),id.id());
	}


	
}

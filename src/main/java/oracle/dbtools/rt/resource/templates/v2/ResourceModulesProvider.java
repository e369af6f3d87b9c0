/*
 * Opens transactions on the store of resource module metadata, as the listener pool of the
 * principal's database.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.sql.SQLException;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

@Service
public class ResourceModulesProvider {

	@Reference
	private JDBCCallProvider jdbc;

	/**
	 * @param principal the principal whose database holds the modules
	 * @return a new transaction on the module metadata, closed by the caller
	 */
	public Transaction newTransaction(CompoundPrincipal principal) {
		try {
			return jdbc.transaction(ApexListenerJDBCPrincipal.apexListener(principal));
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		}
	}
}

/*
 * Resolves the tenant for a request whose first path segment may be a workspace base path, as the
 * lookup step of TenantDispatcherBase. It goes on only when the request has a JDBC principal, no
 * tenant is set yet, and an APEX_LISTENER pool exists. It then queries that pool for a BASE_PATH
 * pool_config entry whose uri equals the segment, and builds a JDBCTenantPrincipal from the
 * company id and workspace identifier. Each unmet condition is logged and leaves the result null,
 * so the request is not dispatched as tenanted.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides=ResourceDispatcher.class)
public class JDBCTenantDispatcher extends TenantDispatcherBase {

	@Reference
	private QueryProvider query;
	
	@Reference
	private JDBCCallProvider jdbc;
	
	@Override
	protected TenantPrincipal tenant(RequestEntity request, String tenantPathPrefix) {
		// Stays null on every exit except the matching-row branch; a null principal skips all
		// checks and logging.
		TenantPrincipal tenant = null;
		CompoundPrincipal principal = request.principal();
		if (principal != null) {
			JDBCPrincipal jp = principal.principal(JDBCPrincipal.class);
			if (jp == null) {
				
				Requests.log(request, "No JDBC Principal established, cannot dispatch");
				
			} else {
				
				// A tenant already present stops processing here, so the method returns null
				// instead of setting a second tenant.
				TenantPrincipal tp = principal.principal(TenantPrincipal.class);
				if (TenantPrincipal.hasTenant(tp)) {
					
					Requests.log(request, "Tenant Principal already established, cannot dispatch");
					
				} else {
					
					Requests.log(request, "No Tenant Principal established yet, continuing processing");
					
					// test if APEX_LISTENER pool exists
					if (ApexListenerJDBCPrincipal.hasApexListener(principal)) {
						
						Requests.log(request, "APEX_LISTENER pool exists, continuing processing");
						
						// check that "tenant" exists
						CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
						Map<String, Object> parameters = new HashMap<>();
						parameters.put("base_path", tenantPathPrefix);
						
						Transaction txn = null;
						Iterator<ResultRow> results = null;
						
						try {
							// The transaction runs as the APEX_LISTENER principal rather than the
							// request's principal, so the lookup uses that pool's access.
							txn = jdbc.transaction(apexListener);
							results = query.query(txn, CAN_DISPATCH, parameters, false);
							// Only the first matching row is read; any further matches are
							// ignored.
							if (results.hasNext()) {
								
								Requests.log(request, "Matching tenant exists, continuing processing");
								
								// if so, we're good
								ColumnIterator columns = new ColumnIterator(results.next());
								// Columns are read in select-list order: provisioning_company_id,
								// then workspace_identifier.
								Number id = columns.next(Number.class);
								String name = columns.next(String.class);
								tenant = new JDBCTenantPrincipal(name, id);
								
							} else {
								
								Requests.log(request, "No matching tenant found for: " + tenantPathPrefix + ", cannot dispatch");
								
							}
						} catch (SQLException e) {
							// SQL failures are rethrown unchecked through JDBCException.wrap; the
							// finally block still runs.
							throw JDBCException.wrap(e);
						} finally {
							// Closes the result iterator and then the transaction, whichever of
							// them were opened.
							Closeables.close(results, txn);
						}
						
					} else {
						
						Requests.log(request, "APEX_LISTENER pool does not exist, cannot dispatch");
						
					}
					
				}
				
			}
		}
		return tenant;
	}

	/**
	 * Matches the path segment against a BASE_PATH pool entry's uri and joins it to the company
	 * whose short_name equals that entry's workspace identifier.
	 */
	private static final Statement CAN_DISPATCH = StatementBuilder.query(
"select c.provisioning_company_id, p.workspace_identifier " +
"from wwv_flow_companies c, pool_config p " +
"where ('BASE_PATH' = p.type and :base_path = p.uri) " +
"and (p.workspace_identifier = c.short_name)", "base_path");

}

/*
 * Looks up tenants by workspace name through the APEX_LISTENER pool and caches each result. tenant
 * builds a key from the principal and upper-cased name, and the Guava LoadingCache calls the
 * loader on a miss, which queries wwv_flow_companies for the provisioning company id. Entries
 * expire after "multitenant.reload" seconds, default 3600, so activate has to run before tenant is
 * called. Failed lookups, unknown names included, are logged at fine level and come back as null.
 */
package oracle.dbtools.rt.jdbc.entity;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.home.TenantsProvider;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service(priority = 1)
public class JDBCTenantsProvider extends UsesQuery implements TenantsProvider {
	
	@Reference
	private JDBCCallProvider jdbc;
	
	/**
	 * Keyed by upper-cased name alone, so the principal that first loads a name supplies the pool
	 * used for that entry until it expires.
	 */
	private LoadingCache<JDBCTenantIdentifier, JDBCTenantPrincipal> tenants;

	@Override
	public TenantPrincipal tenant(CompoundPrincipal principal, String tenantName) {
		JDBCTenantPrincipal tenant = null;
		try {
			// Guava does not cache a failed load, so a missing name is queried again on each call.
			tenant = tenants.get(new JDBCTenantIdentifier(principal, tenantName));
		} catch (ExecutionException | UncheckedExecutionException e) {
			// An unknown name surfaces as ExecutionException from the checked Exception in load; a
			// wrapped SQL failure arrives as UncheckedExecutionException.
			LOG.fine(e.getCause());
		}
		return tenant;
	}
	
	protected void activate(ServiceProperties props) {
		
		// A non-numeric setting falls back to 3600 seconds, one hour.
		long reloadTime = 3600;
		Configuration conf = GlobalConfiguration.globalConfiguration();
		String reloadTimes = conf.get("multitenant.reload", "3600");
		try {
			reloadTime = Long.parseLong(reloadTimes);
		} catch (NumberFormatException e) {
			reloadTime = 3600;
		}
		
		// expireAfterWrite counts from load time regardless of reads: a setting of 600 means each
		// tenant is queried again at most ten minutes after it was cached.
		tenants = CacheBuilder.newBuilder().expireAfterWrite(reloadTime, TimeUnit.SECONDS).build(new CachedJDBCTenantLoader());
		
	}
	
	private final class CachedJDBCTenantLoader extends CacheLoader<JDBCTenantIdentifier, JDBCTenantPrincipal> {

		@Override
		public JDBCTenantPrincipal load(JDBCTenantIdentifier key) throws Exception {

			CompoundPrincipal principal = key.principal;
			String tenantName = key.name;
			
			CompoundPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
			// The key's name is already upper-cased, so the bound value and the returned
			// principal's name both use the upper-case form.
			Map<String, String> parameters = Maps.toMap("name", tenantName.toUpperCase());
			Transaction txn = null;
			Iterator<ResultRow> matches = null;
			
			try {
				txn = jdbc.transaction(apexListener);
				matches = query.query(txn, TENANT, parameters, false);
				if (!matches.hasNext()) {
					// Throwing keeps the name out of the cache; tenant() then returns null.
					throw new Exception("No such tenant: " + tenantName);
				}
				ResultRow row = matches.next();
				Number id = row.get(1, Number.class);
				return new JDBCTenantPrincipal(tenantName, id);
			} catch (SQLException e) {
				throw JDBCException.wrap(e);
			} finally {
				Closeables.close(matches, txn);
			}
			
		}
		
	}

	private static final Statement TENANT = StatementBuilder.query(
"select c.provisioning_company_id " +
"from wwv_flow_companies c " +
"where c.short_name = :name", "name");
	
	private static final Log LOG = Log.get(JDBCTenantsProvider.class);
	
	/**
	 * equals and hashCode use only the name; the transient principal is carried for the loader and
	 * plays no part in identity.
	 */
	private static final class JDBCTenantIdentifier {
		final String name;
		final transient CompoundPrincipal principal;
		JDBCTenantIdentifier(CompoundPrincipal p, String name) {
			this.principal = p;
			this.name = name.toUpperCase();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			JDBCTenantIdentifier other = (JDBCTenantIdentifier) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
		@Override
		public int hashCode() {
			// 31-based hash over the name only, consistent with equals.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}
	}
	
}

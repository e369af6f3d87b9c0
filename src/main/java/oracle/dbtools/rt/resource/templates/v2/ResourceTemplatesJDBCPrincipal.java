/*
 * Rewrites a request's principals so that its database work runs on a pool derived from the
 * request's current JDBC pool. The public request method finds the existing JDBC principal, or
 * asks the JDBC call provider for a default one. It maps that principal's pool to a sibling pool
 * with the "_rt" suffix and swaps the new principal in. It then adds a metrics principal tagged
 * with module and action. When a parsing schema is given, or the tenant supplies one, it also adds
 * a proxy principal for that schema. If either JDBC principal cannot be found, the call ends in a
 * service-unavailable error.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCMetricsPrincipal;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCProxyPrincipal;
import oracle.dbtools.common.pools.PoolIdentifiers;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * Useful methods for working with JDBC connections
 */
public class ResourceTemplatesJDBCPrincipal {
	
	private static final String RESOURCE_TEMPLATES_POOL_SUFFIX = "_rt";
	
	public static RequestEntity request( RequestEntity request, String parsingSchema, String module, String action ) {
		JDBCCallProvider jdbc = ServiceLocator.acquire(JDBCCallProvider.class);
		
		CompoundPrincipal existingPrincipal = request.principal();
		JDBCPrincipal existing = existingPrincipal.principal(JDBCPrincipal.class);
		if ( existing == null ) {
			// If existing connection wasn't resolved, do 
			// it now since it's needed in our criteria
			existing = jdbc.principal(null);
		}
		if ( existing == null ) {
			throw WebException.serviceUnavailable();
		}
		// Only the pool name changes: pool "p" on service "s" becomes pool "p_rt" on service "s".
		String poolIdentifier = restUserPoolIdentifier(existing);
		JDBCPrincipal resourceTemplates = jdbc.principal(poolIdentifier);
		if ( resourceTemplates == null ) {
			throw WebException.serviceUnavailable();
		}
		RequestEntity addedJDBCPrincipal = Requests.replacePrincipal(request, resourceTemplates, JDBCPrincipal.class);
		// The tenant name is used as the schema only when the caller passed no schema; an explicit
		// schema always wins.
		if ( parsingSchema == null ) {
			TenantPrincipal tenant = existingPrincipal.principal(TenantPrincipal.class);
			if ( tenant != null ) {
				parsingSchema = tenant.getName();
			}
		}
		// Built from the compound principal of the already-updated request, so the metrics see the
		// "_rt" JDBC principal rather than the original one.
		RequestEntity addedMetrics = Requests.replacePrincipal(addedJDBCPrincipal, JDBCMetricsPrincipal.metrics(addedJDBCPrincipal.principal(), module, action), JDBCMetricsPrincipal.class);
		// With neither an explicit schema nor a tenant, no proxy principal is added and
		// connections use the pool's own user.
		if ( parsingSchema == null ) {
			return addedMetrics;
		}
		JDBCProxyPrincipal proxy = new JDBCProxyPrincipal(parsingSchema);
		return Requests.replacePrincipal(addedMetrics, proxy, JDBCProxyPrincipal.class);
	}

	private static String restUserPoolIdentifier(JDBCPrincipal existing) {
		String poolIdentifier = existing.getName();
		String poolName = POOL_IDS.poolName(poolIdentifier);
		String serviceName = POOL_IDS.serviceName(poolIdentifier);
		String restPoolName = poolName + RESOURCE_TEMPLATES_POOL_SUFFIX;
		return POOL_IDS.poolIdentifier(restPoolName, serviceName);
	}
	
	/**
	 * Static and initialized at class load, so it is ready before any call reaches
	 * restUserPoolIdentifier, even though it is declared below it.
	 */
	private static final PoolIdentifiers POOL_IDS = new PoolIdentifiers();
}

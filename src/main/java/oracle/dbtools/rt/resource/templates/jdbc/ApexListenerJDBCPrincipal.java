/*
 * Swaps the JDBCPrincipal of a principal for the listener pool of the same database: the pool
 * named like the request's pool with the "_al" suffix, for the same service.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.pools.PoolIdentifiers;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;

public class ApexListenerJDBCPrincipal {

	private static final String APEX_LISTENER_POOL_SUFFIX = "_al";

	private ApexListenerJDBCPrincipal() {
	}

	/**
	 * @return a copy of the principal whose JDBCPrincipal is the listener pool's; without a listener
	 *         pool the copy has no JDBCPrincipal, so a transaction for it fails with a
	 *         ConnectionPoolException
	 */
	public static CompoundPrincipal apexListener(CompoundPrincipal principal) {
		return principal.replace(JDBCPrincipal.class, listener(principal));
	}

	/**
	 * @return TRUE if there is a listener pool for the principal's pool
	 */
	public static boolean hasApexListener(CompoundPrincipal principal) {
		return listener(principal) != null;
	}

	private static JDBCPrincipal listener(CompoundPrincipal principal) {
		JDBCPrincipal existing = existing(principal);
		if (existing == null) {
			return null;
		}
		return jdbc().principal(listenerPoolIdentifier(existing));
	}

	/*
	 * The principal's pool, or the default pool if it names none.
	 */
	private static JDBCPrincipal existing(CompoundPrincipal principal) {
		JDBCPrincipal existing = principal == null ? null : principal.principal(JDBCPrincipal.class);
		return existing == null ? jdbc().principal(null) : existing;
	}

	private static String listenerPoolIdentifier(JDBCPrincipal existing) {
		String poolIdentifier = existing.getName();
		String poolName = POOL_IDS.poolName(poolIdentifier);
		String serviceName = POOL_IDS.serviceName(poolIdentifier);
		return POOL_IDS.poolIdentifier(poolName + APEX_LISTENER_POOL_SUFFIX, serviceName);
	}

	private static JDBCCallProvider jdbc() {
		return ServiceLocator.acquire(JDBCCallProvider.class);
	}

	private static final PoolIdentifiers POOL_IDS = new PoolIdentifiers();
}

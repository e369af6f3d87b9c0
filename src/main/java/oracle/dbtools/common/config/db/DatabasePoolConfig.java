// The configured database pools, by name, and the choice of pool for a request URL.
package oracle.dbtools.common.config.db;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DatabasePoolConfig {

    private DatabasePoolConfig() {
    }

    public static DatabasePoolConfig getInstance() {
        return INSTANCE;
    }

    /** @return the pool of that name, or null if none is configured */
    public PoolMap pool(String name) {
        return name == null ? null : pools.get(name);
    }

    /**
     * Chooses the pool a request names in the first segment of its path below the context path. Only the
     * base pools can be named: those whose name has none of the suffixes of the listener, resource and
     * public user pools.
     * @return the pool, or null if the request names none
     * @throws InvalidBaseException when the path is the pool's segment without its trailing slash
     */
    public PoolMap getPoolInfo(String contextPath, String requestUrl) {
        for (PoolMap pool : pools.values()) {
            if (!DatabaseConfig.isBasePool(pool.name())) {
                continue;
            }
            int match = pool.match(contextPath, requestUrl);
            if (match == 0) {
                int query = requestUrl.indexOf('?');
                throw new InvalidBaseException(query == -1 ? requestUrl + "/"
                        : requestUrl.substring(0, query) + "/" + requestUrl.substring(query));
            }
            if (match == 1) {
                return pool;
            }
        }
        return null;
    }

    void pools(Map<String, PoolMap> pools) {
        this.pools = Collections.unmodifiableMap(new LinkedHashMap<>(pools));
    }

    private volatile Map<String, PoolMap> pools = Collections.emptyMap();
    private static final DatabasePoolConfig INSTANCE = new DatabasePoolConfig();
}

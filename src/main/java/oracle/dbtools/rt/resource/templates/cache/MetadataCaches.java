/*
 * The metadata caches of the tenants served, one per tenant and database pool, built from
 * MetadataCacheConfigurations.resourceModules(). When that configuration is not enabled no cache
 * is kept and metadata is read from the database on each use.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.math.BigDecimal;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.pools.PoolIdentifiers;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service
public class MetadataCaches {

    @Reference
    private MetadataCacheConfigurations configurations;

    /**
     * @param principal a principal holding a tenant
     * @return the tenant's cache, created when there is none yet; null when caching is not enabled
     *         or the principal has no tenant
     */
    public MetadataCache get(CompoundPrincipal principal) {
        CacheConfiguration configuration = configurations.resourceModules();
        if (configuration == null || !configuration.enabled()) {
            return null;
        }
        String key = key(principal);
        if (key == null) {
            return null;
        }
        MetadataCache cache = caches.get(key);
        if (cache == null) {
            MetadataCache created = new MetadataCache(configuration);
            cache = caches.putIfAbsent(key, created);
            if (cache == null) {
                cache = created;
            }
        }
        return cache;
    }

    /**
     * @param principal a principal holding a tenant
     * @return the tenant's cache, or null if it has none
     */
    public MetadataCache getIfPresent(CompoundPrincipal principal) {
        String key = key(principal);
        return key == null ? null : caches.get(key);
    }

    /**
     * @return the cache key of the principal's pool and tenant, null if it has no tenant (or one without an id)
     */
    private static String key(CompoundPrincipal principal) {
        TenantPrincipal tenant = TenantPrincipal.tenant(principal);
        if (!TenantPrincipal.hasTenant(tenant)) {
            return null;
        }
        JDBCPrincipal pool = principal.principal(JDBCPrincipal.class);
        Number id = TenantPrincipal.id(tenant);
        if (id == null) {
            return null;
        }
        return (pool == null ? "" : POOL_IDS.poolName(pool.getName())) + "|" + new BigDecimal(id.toString()).toBigInteger();
    }

    private static final PoolIdentifiers POOL_IDS = new PoolIdentifiers();

    private final ConcurrentMap<String, MetadataCache> caches = new ConcurrentHashMap<String, MetadataCache>();
}

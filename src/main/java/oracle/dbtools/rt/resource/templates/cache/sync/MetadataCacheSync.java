/*
 * Keeps the resource module metadata caches current: when the cache.metadata.modules cache is
 * enabled, runs a MetadataCacheSyncTask on the default pool's database every SYNC_PERIOD_SECONDS,
 * which evicts each module changed since the program started from its tenant's cache.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import java.sql.Timestamp;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.resource.templates.cache.MetadataCacheConfigurations;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;

/**
 * A service whose only state is the scheduler field: activate sets it when there is something to
 * synchronize, and deactivate clears it.
 */
@Service(immediate = true)
public class MetadataCacheSync {

    /**
     * jdbc supplies the default pool and is handed to each sync run; caches is handed to the task
     * so a run can reach the tenants' caches.
     */
    @Reference
    private JDBCCallProvider jdbc;
    @Reference
    private MetadataCaches caches;
    @Reference
    private MetadataCacheConfigurations configurations;

    /**
     * Checks the same configuration that MetadataCaches.get checks, so a sync task exists only
     * when caches can be created. Either early return leaves scheduler null, which deactivate
     * treats as nothing to stop.
     */
    protected void activate(ServiceProperties props) {
        CacheConfiguration configuration = configurations.resourceModules();
        if (configuration == null || !configuration.enabled()) {
            LOG.fine("resource module metadata cache is not enabled, nothing to synchronize");
            return;
        }
        // A null pool identifier asks for the default pool, as ApexListenerJDBCPrincipal.existing
        // also does.
        JDBCPrincipal pool = jdbc.principal(null);
        if (pool == null) {
            LOG.info("no default database pool, resource module metadata caches are not synchronized");
            return;
        }
        // The timestamp is taken once, at activation, and handed to the task. Every run then works
        // as the default pool's principal rather than as a tenant's.
        MetadataCacheSyncTask task = new MetadataCacheSyncTask(jdbc, CompoundPrincipal.compound(pool),
                new Timestamp(System.currentTimeMillis()), caches);
        // A daemon thread, so this scheduler alone never keeps the JVM running. The name marks the
        // thread in thread dumps.
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "metadata-cache-sync");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, each run starts 10 seconds after the previous one ends, so runs
        // never overlap and a slow run pushes the next one back. The first run comes 10 seconds
        // after activation. If a run throws, the executor cancels every later run.
        scheduler.scheduleWithFixedDelay(task, SYNC_PERIOD_SECONDS, SYNC_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a run in progress and drops the pending one. Clearing the field makes
     * a second deactivate do nothing.
     */
    protected void deactivate(ServiceProperties props) {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Null when activate returned early, and after deactivate.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Used both as the initial delay and as the gap between runs.
     */
    private static final long SYNC_PERIOD_SECONDS = 10;
    private static final Log LOG = Log.get(MetadataCacheSync.class);
}

/*
 * Invalidates cached module metadata for tenants whose modules changed in the database. Each run
 * opens a transaction as the listener principal and selects modules updated after lastUpdated, in
 * ascending update order. For every newer row it evicts that module from the tenant's cache, if
 * one is active. lastUpdated is kept in the instance and starts at created, so repeated runs of
 * the same object only see changes made since the last row they handled.
 */
package oracle.dbtools.rt.resource.templates.cache.sync;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.cache.MetadataCache;
import oracle.dbtools.rt.resource.templates.cache.MetadataCaches;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;

class MetadataCacheSyncTask implements Runnable {

    MetadataCacheSyncTask(JDBCCallProvider jdbc,CompoundPrincipal principal,Timestamp created,MetadataCaches caches) {
        this.caches = caches;
        this.jdbc = jdbc;
        this.principal = principal;
        this.created = created;
        // Queries run under the listener principal derived from principal, while principal itself
        // is kept as the template for per-tenant cache lookups.
        this.jdbcPrincipal = ApexListenerJDBCPrincipal.apexListener(principal);
    }

    public void run() {
        Transaction txn = null;
        JDBCQuery query = null;
        Iterator<ResultRow> rows = null;
        try {
            // Resource tracking is reset here and dumped in finally, bracketing each run.
            ResourceTracker.reset();

            txn = jdbc.transaction(jdbcPrincipal);
            // Applies on the first run only, so changes made before the creation timestamp are
            // never tracked.
            if(lastUpdated == null) {
                lastUpdated = created;
                LOG.fine("tracking changes newer than: " + Timestamps.toString(lastUpdated.getTime()) +
                        " in pool: " + jdbcPrincipal.getName());
            }
            query = incrementalQuery(txn, lastUpdated);
            rows = query.execute();
            Timestamp latestUpdated = lastUpdated;
            while(rows.hasNext()) {
                ResultRow row = rows.next();

                TenantIdentifier id = JDBCIdentifiers.valueOf(row, "security_group_id", "id");
                String tenantName = row.get("short_name",String.class);
                // Rows arrive in updated_on order, so the last value read is the newest timestamp
                // seen so far.
                latestUpdated = row.get("updated_on",Timestamp.class);

                // skip ones that have already been processed; rows updated at the same time as the
                // last handled one are not
                if(!latestUpdated.before(lastUpdated)) {
                    TenantPrincipal tenant = JDBCIdentifiers.tenantPrincipal(tenantName, id);

                    // The tenant principal replaces the one held in the template principal, giving
                    // the key for that tenant's cache. getIfPresent yields null rather than
                    // building a cache.
                    CompoundPrincipal principal = this.principal.replace(TenantPrincipal.class,tenant);
                    MetadataCache cache = caches.getIfPresent(principal);
                    if(cache == null)
                        LOG.finest("ignoring module: " + id +
                                " because there is no active cache for: " + tenantName);
                    else
                        cache.invalidateModule(id);
                    // lastUpdated advances after each row, so a failure later in the loop keeps
                    // the progress already made and the next run resumes after the last handled
                    // row.
                    lastUpdated = latestUpdated;
                }
            }
        }
        catch(Throwable t) {
            // Every failure is logged and swallowed, so run never throws.
            LOG.severe(t);
        }
        finally {
            // Resources are closed in reverse order of opening: rows, then query, then
            // transaction.
            Closeables.close(rows,query,txn);
            ResourceTracker.dumpAndClearLeaks();
        }
    }

    /**
     * Prepares MODULES_SYNC_STMT and binds lastUpdated to :updated. If binding fails, the query is
     * closed before the exception is rethrown; on success the caller must close it.
     */
    private JDBCQuery incrementalQuery(Transaction txn,Timestamp lastUpdated) throws SQLException {
        JDBCQuery query = null;
        try {
            query = jdbc.query(txn, MODULES_SYNC_STMT, false);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("updated", lastUpdated);
            query.bind(parameters);
        }
        catch(SQLException e) {
            Closeables.close(query);
            throw e;
        }
        return query;
    }

    private Timestamp lastUpdated = null;

    private final CompoundPrincipal principal;
    private final Timestamp created;
    private final JDBCCallProvider jdbc;
    private final MetadataCaches caches;
    private final CompoundPrincipal jdbcPrincipal;

    private static final Log LOG = Log.get(MetadataCacheSyncTask.class);
    private static final String MODULES_SYNC = "select m.id, m.security_group_id, m.updated_on, " +
            "c.short_name " +
            "from wwv_flow_rt$modules m, wwv_flow_companies c " +
            "where m.updated_on > :updated " +
            "and c.provisioning_company_id = m.security_group_id " +
            "order by m.updated_on";
    private static final Statement MODULES_SYNC_STMT = StatementBuilder.query()
            .append(MODULES_SYNC)
            .parameter("updated", Timestamp.class)
            .build();
}

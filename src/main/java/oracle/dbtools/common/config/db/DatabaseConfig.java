// Builds the database pools from the configurations (conf/<name>.xml falling back to defaults.xml) and publishes the "apex" schema.
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.ConfigurationsProviders;
import oracle.dbtools.common.di.Injector;
import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.common.identifiers.SchemaIdentifier;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

public final class DatabaseConfig {

    private DatabaseConfig() {
    }

    /** The pool used when none is named, the pool of the {@code @Named("apex")} SchemaIdentifier. */
    public static final String DEFAULT_POOL = "apex";

    /**
     * Builds a pool for each configuration other than "defaults" and binds, under {@code @Named("apex")},
     * the SchemaIdentifier of the default pool's user.
     */
    public static void setup(Injector services) {
        ConfigurationsProvider confs = ConfigurationsProviders.instance();
        Map<String, PoolMap> pools = new LinkedHashMap<>();
        for (String name : confs) {
            if (DEFAULTS.equals(name)) {
                continue;
            }
            PoolMap pool = pool(name, confs.get(name));
            if (pool == null) {
                LOG.warning("The configuration: " + name + " names no database, so it is not a database pool");
            } else {
                pools.put(name, pool);
                LOG.fine("Database pool: " + pool);
            }
        }
        DatabasePoolConfig.getInstance().pools(pools);
        PoolMap apex = pools.get(DEFAULT_POOL);
        services.bind(SchemaIdentifier.class, DEFAULT_POOL, new WorkspaceSchema(apex));
    }

    /** Forgets the pools. */
    public static void teardown() {
        DatabasePoolConfig.getInstance().pools(new LinkedHashMap<String, PoolMap>());
    }

    /** @return true unless the name ends with the suffix of a listener, resource or public user pool */
    static boolean isBasePool(String name) {
        for (String suffix : SUFFIXES) {
            if (name.endsWith(suffix)) {
                return false;
            }
        }
        return true;
    }

    /** @return the pool of the settings, or null if they name no database */
    static PoolMap pool(String name, Configuration conf) {
        String host = conf.get("db.hostname", "localhost");
        String port = conf.get("db.port", "1521");
        String service = conf.get("db.servicename");
        String sid = conf.get("db.sid");
        String url;
        if (service != null && !service.isEmpty()) {
            url = "jdbc:oracle:thin:@//" + host + ":" + port + "/" + service;
        } else if (sid != null && !sid.isEmpty()) {
            url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        } else {
            return null;
        }
        return new PoolMap(name, url, conf.get("db.username"), password(conf.get("db.password")));
    }

    /* Stored passwords are '@' followed by their Passwords.goingOut form. */
    private static String password(String value) {
        if (value != null && value.startsWith("@")) {
            return Passwords.comingIn(value.substring(1));
        }
        return value;
    }

    /*
     * The schema of the default pool's user. Its id is that of the workspace of the same name, looked up
     * in the pool's database the first time it is asked for.
     */
    private static final class WorkspaceSchema extends SchemaIdentifier {
        WorkspaceSchema(PoolMap pool) {
            super(pool == null || pool.username() == null ? null : pool.username().toUpperCase(), null, DEFAULT_POOL);
            this.pool = pool;
        }

        @Override
        public Number id() {
            if (!resolved && pool != null && schema() != null) {
                try (Connection c = pool.connect(); PreparedStatement ps = c.prepareStatement(WORKSPACE_ID)) {
                    ps.setString(1, schema());
                    try (ResultSet rs = ps.executeQuery()) {
                        id = rs.next() ? NumericIdentifiers.identifier((Number) rs.getObject(1)) : null;
                    }
                    resolved = true;
                } catch (SQLException e) {
                    LOG.warning("Could not find the workspace of: " + schema() + ": " + e.getMessage());
                }
            }
            return id;
        }

        private final PoolMap pool;
        private volatile Number id;
        private volatile boolean resolved;
    }

    private static final String WORKSPACE_ID =
            "select c.provisioning_company_id from wwv_flow_companies c where c.short_name = ?";
    private static final String DEFAULTS = "defaults";
    private static final String[] SUFFIXES = { "_al", "_rt", "_pu" };
    private static final Log LOG = Log.get(DatabaseConfig.class);
}

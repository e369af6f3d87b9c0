// The entry point to the database: pool principals, transactions on pooled connections, calls and queries in them.
package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.db.DatabasePoolConfig;
import oracle.dbtools.common.config.db.PoolMap;
import oracle.dbtools.common.pools.PoolIdentifiers;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

@Service(provides = { JDBCCallProvider.class, QueryProvider.class })
public class JDBCCallProvider implements QueryProvider {

    public JDBCCallProvider() {
    }

    /**
     * @param poolIdentifier the pool identifier, or null for the default pool
     * @return the principal of the pool, or null if no such pool is configured
     */
    public JDBCPrincipal principal(String poolIdentifier) {
        String id = poolIdentifier == null ? DatabaseConfig.DEFAULT_POOL : poolIdentifier;
        PoolMap pool = DatabasePoolConfig.getInstance().pool(POOL_IDS.poolName(id));
        return pool == null ? null : new JDBCPrincipal(id);
    }

    /**
     * Starts a transaction on a connection of the principal's pool. The connection runs as the principal's
     * proxy user (JDBCProxyPrincipal) when it has one, and reports its JDBCMetricsPrincipal.
     * @param principal a JDBCPrincipal, or a CompoundPrincipal holding one
     * @throws ConnectionPoolException when there is no such pool or its database cannot be reached
     */
    public JDBCTransaction transaction(Principal principal) throws SQLException {
        CompoundPrincipal all = principal instanceof CompoundPrincipal ? (CompoundPrincipal) principal
                : CompoundPrincipal.compound(principal);
        JDBCPrincipal jdbc = all == null ? null : all.principal(JDBCPrincipal.class);
        if (jdbc == null) {
            throw ConnectionPoolException.noPool();
        }
        PoolMap pool = DatabasePoolConfig.getInstance().pool(POOL_IDS.poolName(jdbc.getName()));
        if (pool == null) {
            throw ConnectionPoolException.noSuchPool(jdbc.getName());
        }
        Connection connection;
        try {
            connection = pool.connect();
        } catch (SQLException e) {
            throw ConnectionPoolException.unavailable(jdbc.getName(), e);
        }
        try {
            connection.setAutoCommit(false);
            String proxyUser = JDBCProxyPrincipal.jdbcProxyUser(all);
            if (proxyUser != null) {
                connection.setSchema(proxyUser.toUpperCase(Locale.ROOT));
            }
            JDBCMetricsPrincipal metrics = all.principal(JDBCMetricsPrincipal.class);
            if (metrics != null) {
                connection.setClientInfo("OCSID.MODULE", metrics.module());
                connection.setClientInfo("OCSID.ACTION", metrics.action());
                connection.setClientInfo("OCSID.CLIENTID", metrics.clientId());
            }
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return new JDBCTransaction(jdbc.getName(), connection);
    }

    /** @return the statement (DML or a procedural block) prepared in the transaction */
    public JDBCCall call(Transaction txn, Statement stmt) throws SQLException {
        return new JDBCCall(connection(txn).prepareCall(stmt.jdbcText()), stmt, NO_KEYS);
    }

    /**
     * @param generatedKeyColumns the generated columns that execute returns, by these names
     * @return the insert statement prepared in the transaction
     */
    public JDBCCall insert(Transaction txn, Statement stmt, String... generatedKeyColumns) throws SQLException {
        Connection c = connection(txn);
        PreparedStatement ps = generatedKeyColumns.length == 0 ? c.prepareStatement(stmt.jdbcText())
                : c.prepareStatement(stmt.jdbcText(), generatedKeyColumns);
        return new JDBCCall(ps, stmt, generatedKeyColumns.clone());
    }

    /**
     * @param scrollable whether the rows may be scrolled rather than only read forward
     * @return the query prepared in the transaction
     */
    public JDBCQuery query(Transaction txn, Statement stmt, boolean scrollable) throws SQLException {
        return new JDBCQuery(connection(txn).prepareStatement(stmt.jdbcText(),
                scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
                stmt);
    }

    @Override
    public Iterator<ResultRow> query(Transaction txn, Statement stmt, Map<String, ?> params, boolean scrollable) {
        JDBCQuery query = null;
        try {
            query = query(txn, stmt, scrollable);
            query.bind(params);
            return query.executeOwned();
        } catch (SQLException e) {
            if (query != null) {
                query.close();
            }
            throw JDBCException.wrap(e);
        }
    }

    private static Connection connection(Transaction txn) {
        if (!(txn instanceof JDBCTransaction)) {
            throw new IllegalArgumentException("Not a JDBC transaction: " + txn);
        }
        return ((JDBCTransaction) txn).connection();
    }

    private static final String[] NO_KEYS = new String[0];
    private static final PoolIdentifiers POOL_IDS = new PoolIdentifiers();
}

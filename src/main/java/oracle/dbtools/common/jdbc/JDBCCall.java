// A prepared call or DML statement whose binds are set by name; execute returns OUT values or generated keys by name.
package oracle.dbtools.common.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

public final class JDBCCall extends PreparedJDBCStatement {

    JDBCCall(PreparedStatement ps, Statement stmt, String[] generatedKeys) {
        super(ps, stmt);
        this.generatedKeys = generatedKeys;
    }

    /** Queues the current binding; the next execute runs every queued binding. */
    public void batch() throws SQLException {
        ps.addBatch();
        batched = true;
    }

    /**
     * Runs the statement (or the queued batch).
     * @return the OUT parameter values by name, and the generated key columns by the names asked for
     */
    public Map<String, Object> execute() throws SQLException {
        Map<String, Object> results = new HashMap<>();
        if (batched) {
            batched = false;
            ps.executeBatch();
        } else {
            ps.execute();
            if (ps instanceof CallableStatement && Binds.hasOutParameters(stmt)) {
                results.putAll(Binds.outValues((CallableStatement) ps, stmt));
            }
        }
        if (generatedKeys.length > 0) {
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    for (int i = 0; i < generatedKeys.length; i++) {
                        results.put(generatedKeys[i], keys.getObject(i + 1));
                    }
                }
            }
        }
        return results;
    }

    private final String[] generatedKeys;
    private boolean batched;
}

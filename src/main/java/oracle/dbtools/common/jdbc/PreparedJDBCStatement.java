// What JDBCCall and JDBCQuery share: a prepared statement whose binds are set by name, closed without a checked exception.
package oracle.dbtools.common.jdbc;

import java.io.Closeable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

abstract class PreparedJDBCStatement implements Closeable {

    PreparedJDBCStatement(PreparedStatement ps, Statement stmt) {
        this.ps = ps;
        this.stmt = stmt;
    }

    /** Sets the statement's binds from the values by name. */
    public void bind(Map<String, ?> params) throws SQLException {
        Binds.bind(ps, stmt, params);
    }

    @Override
    public void close() {
        try {
            ps.close();
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + stmt + "]";
    }

    final PreparedStatement ps;
    final Statement stmt;
}

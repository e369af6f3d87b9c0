// Stand-in for the vendor driver's data source (oracle.jdbc.pool.OracleDataSource); the code only closes it.
package oracle.jdbc.pool;

import java.sql.SQLException;

public class OracleDataSource {

    public OracleDataSource() {
    }

    public void close() throws SQLException {
    }
}

// Runs query statements, streaming their rows.
package oracle.dbtools.common.query;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

public interface QueryProvider {

    /**
     * Runs the query in the transaction. The returned iterator holds the cursor open and must be
     * closed (it is Closeable).
     * @param scrollable whether the rows may be scrolled (not only read forward)
     * @throws oracle.dbtools.common.jdbc.JDBCException when the query fails
     */
    Iterator<ResultRow> query(Transaction txn, Statement stmt, Map<String, ?> params, boolean scrollable);
}

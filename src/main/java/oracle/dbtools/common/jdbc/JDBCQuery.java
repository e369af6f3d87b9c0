// A prepared query whose binds are set by name; execute streams its rows.
package oracle.dbtools.common.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.stmt.Statement;

public final class JDBCQuery extends PreparedJDBCStatement {

    JDBCQuery(PreparedStatement ps, Statement stmt) {
        super(ps, stmt);
    }

    /** Sets the query's binds from the values by name. */
    @Override
    public void bind(Map<String, ?> params) throws SQLException {
        super.bind(params);
        Object offset = stmt.usesParameters(ROW_OFFSET) || stmt.usesParameters(PAGE_OFFSET) ? params.get(PAGE_OFFSET) : null;
        pageOffset = offset == null ? -1 : ResultRows.convert(offset, Long.class);
    }

    /**
     * Runs the query. The rows are Closeable and {@link oracle.dbtools.common.query.Paginated}: a query that
     * binds a row or page offset reports the page_offset it was bound with, any other -1.
     */
    public Iterator<ResultRow> execute() throws SQLException {
        return new Rows(ps.executeQuery(), null, pageOffset);
    }

    /** Runs the query; closing the rows also closes this query. */
    Iterator<ResultRow> executeOwned() throws SQLException {
        return new Rows(ps.executeQuery(), this, pageOffset);
    }

    private static final String ROW_OFFSET = "row_offset";
    private static final String PAGE_OFFSET = "page_offset";

    private long pageOffset = -1;
}

// The rows of an open result set, read one at a time; closing them closes the cursor (and its statement, if owned).
package oracle.dbtools.common.jdbc;

import java.io.Closeable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;

final class Rows implements Iterator<ResultRow>, Paginated, Closeable {

    Rows(ResultSet rs, AutoCloseable owner, long pageOffset) throws SQLException {
        this.rs = rs;
        this.owner = owner;
        this.pageOffset = pageOffset;
        ResultSetMetaData md = rs.getMetaData();
        names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
    }

    @Override
    public boolean hasNext() {
        if (!fetched && !closed) {
            try {
                available = rs.next();
            } catch (SQLException e) {
                throw JDBCException.wrap(e);
            }
            fetched = true;
        }
        return available && !closed;
    }

    @Override
    public ResultRow next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        fetched = false;
        try {
            Object[] values = new Object[names.length];
            for (int i = 0; i < values.length; i++) {
                Object value = rs.getObject(i + 1);
                // large objects are handed out as streams, whole numbers with scale 0
                if (value instanceof BigDecimal && ((BigDecimal) value).scale() < 0) {
                    value = ((BigDecimal) value).setScale(0);
                } else if (value instanceof Blob) {
                    value = ((Blob) value).getBinaryStream();
                } else if (value instanceof Clob) {
                    value = ((Clob) value).getCharacterStream();
                }
                values[i] = value;
            }
            return ResultRows.row(names, values);
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        }
    }

    /** @return the page offset the query was bound with, or -1 if it was not a paged query */
    @Override
    public long pageOffset() {
        return pageOffset;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            rs.close();
        } catch (SQLException e) {
            // released with its statement
        } finally {
            if (owner != null) {
                try {
                    owner.close();
                } catch (Exception e) {
                    // released with its connection
                }
            }
        }
    }

    private final ResultSet rs;
    private final AutoCloseable owner;
    private final long pageOffset;
    private final String[] names;
    private boolean fetched;
    private boolean available;
    private boolean closed;
}

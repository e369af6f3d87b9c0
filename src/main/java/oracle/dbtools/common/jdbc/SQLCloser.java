// Closes values of one JDBC type whose close method throws SQLException; registered with Closeables.
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

public abstract class SQLCloser<T> {

    protected SQLCloser(Class<T> type) {
        this.type = type;
    }

    /** @return true if the value is of this closer's type */
    public final boolean closes(Object value) {
        return type.isInstance(value);
    }

    /** Closes the value, which must be of this closer's type. */
    public final void close(Object value) throws SQLException {
        closeSQLType(type.cast(value));
    }

    protected abstract void closeSQLType(T closeable) throws SQLException;

    private final Class<T> type;
}

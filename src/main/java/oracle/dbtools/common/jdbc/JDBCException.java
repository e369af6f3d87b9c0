// An unchecked wrapper of an SQLException, classified by the kind of failure.
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

public class JDBCException extends RuntimeException {

    /** The kind of database failure. */
    public enum Kind {
        /** The database ran out of a resource it limits (sessions, processes, cursors, memory). */
        LIMIT_EXCEEDED,
        /** Any other failure. */
        OTHER
    }

    private JDBCException(SQLException cause, Kind kind) {
        super(cause.getMessage(), cause);
        this.kind = kind;
    }

    /** @return the exception wrapped, classified by its SQL state and vendor code */
    public static JDBCException wrap(SQLException e) {
        return new JDBCException(e, kind(e));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public synchronized SQLException getCause() {
        return (SQLException) super.getCause();
    }

    private static Kind kind(SQLException e) {
        String state = e.getSQLState();
        // SQL state classes 53 (insufficient resources) and 54 (program limit exceeded)
        if (state != null && (state.startsWith("53") || state.startsWith("54"))) {
            return Kind.LIMIT_EXCEEDED;
        }
        switch (e.getErrorCode()) {
        case 18:    // maximum number of sessions exceeded
        case 20:    // maximum number of processes exceeded
        case 1000:  // maximum open cursors exceeded
        case 2391:  // exceeded simultaneous sessions per user limit
        case 4036:  // process memory exceeds its limit
            return Kind.LIMIT_EXCEEDED;
        default:
            return Kind.OTHER;
        }
    }

    private final Kind kind;
    private static final long serialVersionUID = 1L;
}

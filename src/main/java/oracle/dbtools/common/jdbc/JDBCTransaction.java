// A transaction on one database connection: closing it commits (or rolls back, if so marked) and releases the connection.
package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.txn.Transaction;

public final class JDBCTransaction implements Transaction {

    JDBCTransaction(String poolIdentifier, Connection connection) {
        this.poolIdentifier = poolIdentifier;
        this.connection = connection;
    }

    /** @return the connection the transaction's work runs on */
    public Connection connection() {
        if (closed) {
            throw new IllegalStateException("Transaction is closed");
        }
        return connection;
    }

    @Override
    public void rollbackOnly() {
        rollbackOnly = true;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
        }
    }

    @Override
    public String toString() {
        return "JDBCTransaction [pool=" + poolIdentifier + (rollbackOnly ? ", rollback only" : "") + (closed ? ", closed" : "") + "]";
    }

    private final String poolIdentifier;
    private final Connection connection;
    private volatile boolean rollbackOnly;
    private boolean closed;
}

// A database pool cannot hand out a connection: it is not configured, or the database cannot be reached.
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

public class ConnectionPoolException extends TranslatableException {

    public ConnectionPoolException(TranslatableMessage message, Throwable cause) {
        super(message, cause);
    }

    /** @return the exception for a pool that is not configured */
    public static ConnectionPoolException noSuchPool(String poolIdentifier) {
        return new ConnectionPoolException(new TranslatableMessage(ConnectionPoolException.class, "noSuchPool",
                "The database pool named: {0} is not configured", String.valueOf(poolIdentifier)), null);
    }

    /** @return the exception for work that names no pool */
    public static ConnectionPoolException noPool() {
        return new ConnectionPoolException(new TranslatableMessage(ConnectionPoolException.class, "noPool",
                "No database pool is chosen for this request"), null);
    }

    /** @return the exception for a pool whose database could not be connected to */
    public static ConnectionPoolException unavailable(String poolIdentifier, Throwable cause) {
        return new ConnectionPoolException(new TranslatableMessage(ConnectionPoolException.class, "unavailable",
                "The database pool named: {0} could not connect to its database", poolIdentifier), cause);
    }

    @Override
    public TranslatableMessage getTranslatableMessage() {
        return (TranslatableMessage) super.getTranslatableMessage();
    }

    private static final long serialVersionUID = 1L;
}

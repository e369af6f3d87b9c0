// Names the database pool a request's work runs in; its name is the pool identifier.
package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;

public final class JDBCPrincipal implements Principal, Serializable {

    public JDBCPrincipal(String poolIdentifier) {
        this.poolIdentifier = poolIdentifier;
    }

    /** @return the pool identifier */
    @Override
    public String getName() {
        return poolIdentifier;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JDBCPrincipal && poolIdentifier.equals(((JDBCPrincipal) obj).poolIdentifier);
    }

    @Override
    public int hashCode() {
        return poolIdentifier.hashCode();
    }

    @Override
    public String toString() {
        return "JDBCPrincipal [" + poolIdentifier + "]";
    }

    private final String poolIdentifier;
    private static final long serialVersionUID = 1L;
}

// A pool identifier names a pool and, optionally, the service it was reached through: "pool" or "pool|service".
package oracle.dbtools.common.pools;

public class PoolIdentifiers {

    public PoolIdentifiers() {
    }

    /** @return the name of the pool in the identifier */
    public String poolName(String poolIdentifier) {
        int bar = poolIdentifier.indexOf(SEPARATOR);
        return bar == -1 ? poolIdentifier : poolIdentifier.substring(0, bar);
    }

    /** @return the service name in the identifier, or null if it has none */
    public String serviceName(String poolIdentifier) {
        int bar = poolIdentifier.indexOf(SEPARATOR);
        return bar == -1 ? null : poolIdentifier.substring(bar + 1);
    }

    /** @return the identifier of the pool reached through the service (serviceName may be null) */
    public String poolIdentifier(String poolName, String serviceName) {
        if (serviceName == null || serviceName.isEmpty()) {
            return poolName;
        }
        return poolName + SEPARATOR + serviceName;
    }

    private static final char SEPARATOR = '|';
}

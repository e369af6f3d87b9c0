// The schema a request's database work runs as (its parsing schema).
package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;

public final class JDBCProxyPrincipal implements Principal, Serializable {

    public JDBCProxyPrincipal(String schema) {
        this.schema = schema;
    }

    /** @return the schema */
    @Override
    public String getName() {
        return schema;
    }

    /** @return the schema the principal's work runs as, or null if none is set */
    public static String jdbcProxyUser(CompoundPrincipal principal) {
        JDBCProxyPrincipal proxy = principal == null ? null : principal.principal(JDBCProxyPrincipal.class);
        return proxy == null ? null : proxy.schema;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JDBCProxyPrincipal && schema.equals(((JDBCProxyPrincipal) obj).schema);
    }

    @Override
    public int hashCode() {
        return schema.hashCode();
    }

    @Override
    public String toString() {
        return "JDBCProxyPrincipal [" + schema + "]";
    }

    private final String schema;
    private static final long serialVersionUID = 1L;
}

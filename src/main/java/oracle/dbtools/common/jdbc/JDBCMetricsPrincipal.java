// The module and action a request's database session reports, for the database's own monitoring.
package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;

import oracle.dbtools.common.util.CompoundPrincipal;

public final class JDBCMetricsPrincipal implements Principal, Serializable {

    private JDBCMetricsPrincipal(String module, String action, String clientId) {
        this.module = module;
        this.action = action;
        this.clientId = clientId;
    }

    /**
     * @param principal the request's principal; its primary name becomes the session's client identifier
     * @return the metrics the principal's database sessions report
     */
    public static JDBCMetricsPrincipal metrics(CompoundPrincipal principal, String module, String action) {
        return new JDBCMetricsPrincipal(module, action, principal == null ? null : principal.getName());
    }

    @Override
    public String getName() {
        return module + "/" + action;
    }

    public String module() {
        return module;
    }

    public String action() {
        return action;
    }

    public String clientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return "JDBCMetricsPrincipal [module=" + module + ", action=" + action + ", clientId=" + clientId + "]";
    }

    private final String module;
    private final String action;
    private final String clientId;
    private static final long serialVersionUID = 1L;
}

// Turns a privilege row (security_group_id, id, name, label, description) into an OAuth scope.
package oracle.dbtools.rt.oauth.jdbc;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.ApprovalRequest.Scope;

class RowToOAuthScope implements Transform<ResultRow, Scope> {

    RowToOAuthScope() {
    }

    @Override
    public Scope apply(final ResultRow row) {
        return new Scope(JDBCIdentifiers.valueOf(row, 1, 2), row.get(3, String.class), row.get(4, String.class),
                row.get(5, String.class));
    }
}

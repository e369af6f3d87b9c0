/*
 * Holds the SQL used to treat a module's link to a privilege (its scope) as an entity within one
 * tenant. The link lives in the privilege_id column of the modules table. Deleting clears that
 * column, and both queries return only modules whose privilege_id is set, so a deleted link
 * disappears from them. Each statement is built once per instance and returned unchanged by its
 * accessor.
 */
package oracle.dbtools.scope.module;

import static oracle.dbtools.common.identifiers.NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE;
import static oracle.dbtools.common.stmt.ParameterAccess.IN;
import static oracle.dbtools.common.stmt.ParameterAccess.OUT;
import static oracle.dbtools.common.stmt.StatementBuilder.call;
import static oracle.dbtools.common.stmt.StatementBuilder.query;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatements;

class ModuleScopeStatements implements JDBCEntityStatements {

    /**
     * The module row is kept; only its privilege link is set to null.
     */
    private final Statement delete = call()
        .append("update wwv_flow_rt$modules m set m.privilege_id = null where m.id =:id")
        .parameter("id", JDBCKey.class, IN)
        .build();

    /**
     * The join to the privileges table supplies privilege_name for each linked module whose
     * security group equals the bound tenant_id.
     */
    private final Statement entities = query()
        .append("select m.id module_id, m.privilege_id privilege_id, m.name module_name, p.name privilege_name, m.security_group_id from wwv_flow_rt$modules m, wwv_flow_rt$privileges p where m.privilege_id is not null and m.privilege_id = p.id and m.security_group_id = :tenant_id")
        .parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE, IN)
        .build();

    /**
     * Returns the same columns as the tenant query, for one module id.
     */
    private final Statement entityById = query()
        .append("select m.id module_id, m.privilege_id privilege_id, m.name module_name, p.name privilege_name, m.security_group_id from wwv_flow_rt$modules m, wwv_flow_rt$privileges p where m.privilege_id is not null and m.id = :id and m.privilege_id = p.id")
        .parameter("id", JDBCKey.class, IN)
        .build();

    // bind the named module, if it has no privilege yet, to the named privilege (scope)
    private final Statement insert = call()
        .append("begin\nupdate wwv_flow_rt$modules m set m.privilege_id = (select p.id from wwv_flow_rt$privileges p where p.name = :privilege_name and p.security_group_id = :tenant_id) where m.name =:module_name and m.privilege_id is null and m.security_group_id = :tenant_id returning m.id, m.privilege_id into :ID, :privilege_id;\nend;")
        .parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE, IN)
        .parameter("module_name")
        .parameter("privilege_name")
        .parameter("ID", JDBCKey.class, OUT)
        .parameter("privilege_id", NUMERIC_IDENTIFIER_TYPE, OUT)
        .build();
    
    // update the module to the specified scope
    private final Statement update = call()
        .append("update wwv_flow_rt$modules m set m.privilege_id = "
                + "nvl((select p.id from wwv_flow_rt$privileges p "
                + "where p.name = :privilege_name and p.security_group_id = :tenant_id),m.privilege_id)"
                + " where m.id =:id and m.security_group_id = :tenant_id"
            )
        .parameter("id", JDBCKey.class, IN)
        .parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE, IN)
        .parameter("module_name")
        .parameter("privilege_name")
        .build();

    public ModuleScopeStatements() {}
    
    @Override
    public Statement delete() {
        return delete;
    }

    @Override
    public Statement entities() {
        return entities;
    }

    @Override
    public Statement entityById() {
        return entityById;
    }


    /**
     * Binds by module name and privilege name, then returns the new module id and privilege id
     * through the OUT parameters. If the module already has a privilege, or no module has that
     * name in the tenant, no row changes. An unknown privilege name makes the subquery yield null,
     * so privilege_id stays null.
     */
    @Override
    public Statement insert() {
        return insert;
    }


    /**
     * Because of nvl, a privilege name not found in the tenant leaves the module's current
     * privilege_id unchanged.
     */
    @Override
    public Statement update() {
        return update;
    }
}

/*
 * Keeps the bindings of resource modules to privileges (the privilege_id of wwv_flow_rt$modules)
 * through ModuleScopeStatements, and reads a binding from its JSON representation.
 */
package oracle.dbtools.scope.module;

import static oracle.dbtools.common.identifiers.NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.jdbc.JDBCTenantEntityStore;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.WebException;

/**
 * One instance serves both as ModuleScopes for the request handler and as a generic tenant entity
 * store. ModuleScopeStatements supplies the statements the base store runs.
 */
@Service(provides = { ModuleScopes.class, TenantEntityTreeStorage.Store.class })
public class ModuleScopes extends JDBCTenantEntityStore<ModuleScope> {

    public ModuleScopes() {
        super(ModuleScope.class, new ModuleScopeStatements());
    }

    /**
     * @return a reader of a binding's JSON representation
     */
    TreeReader<TenantEntity> reader() {
        // The reader keeps no state: each read builds a new ModuleScope from its own input.
        return new TreeReader<TenantEntity>() {
            @Override
            public TenantEntity read(CompoundPrincipal principal, InputStream content) throws IOException {
                ModuleScope scope = new ModuleScope();
                Iterator<JSONToken> tokens = JSONParser.read(content);
                try {
                    // The body must open with a JSON object, so an empty body or an array is
                    // rejected with 400.
                    if (!tokens.hasNext() || tokens.next().type() != JSONToken.Type.START_OBJECT) {
                        throw WebException.badRequest();
                    }
                    // Each loop turn takes a property-name token and then consumes exactly one
                    // more token as its value. Names other than the two keys are skipped. A
                    // repeated key overwrites the earlier value, so
                    // {"moduleName":"a","moduleName":"b"} keeps "b".
                    for (JSONToken token = tokens.next(); token.type() != JSONToken.Type.END_OBJECT; token = tokens.next()) {
                        String value = tokens.next().stringValue();
                        if (ModuleScope.MODULE_NAME.equals(token.propertyName())) {
                            scope.moduleName(value);
                        } else if (ModuleScope.PRIVILEGE_NAME.equals(token.propertyName())) {
                            scope.privilegeName(value);
                        }
                    }
                } catch (IllegalStateException e) {
                    // Parser failures reported as IllegalStateException become a 400 with the
                    // parser error as cause.
                    throw WebException.badRequest().cause(e);
                } finally {
                    // The token stream is closed on success, on rejection and on failure alike.
                    Closeables.close(tokens);
                }
                // Validation runs after parsing, so a body such as {"moduleName":"hr"} with no
                // privilegeName is rejected by the @NotNull rule.
                validator.validate(scope);
                return scope;
            }
        };
    }

    @Override
    protected ModuleScope entity(Transaction txn, CompoundPrincipal principal, ResultRow row) {
        ModuleScope scope = new ModuleScope();
        // The id combines the tenant (security_group_id) and the module_id column, so a binding is
        // identified by its module.
        scope.id(JDBCIdentifiers.valueOf(row, "security_group_id", "module_id"));
        scope.moduleName(row.get("module_name", String.class));
        scope.privilegeName(row.get("privilege_name", String.class));
        return scope;
    }

    @Override
    protected Map<String, Object> values(CompoundPrincipal principal, ModuleScope scope) {
        // Only the two names are passed as values; the id is not among them.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("module_name", scope.moduleName());
        values.put("privilege_name", scope.privilegeName());
        return values;
    }

    /**
     * @return the privilege protecting the module, or {@code null} if none does
     */
    public TenantIdentifier privilegeId(CompoundPrincipal principal, TenantIdentifier moduleId) {
        // This opens its own transaction. The finally block closes both the rows and the
        // transaction, including when the query fails.
        Transaction txn = newTransaction(principal);
        Iterator<ResultRow> rows = null;
        try {
            Map<String, Object> parameters = parameters(principal, moduleId);
            rows = rows(txn, MODULE_PRIVILEGE, parameters);
            // Only the first row is used. Its first column (the tenant) and second column (the
            // privilege id) form the returned identifier.
            return rows.hasNext() ? JDBCIdentifiers.valueOf(rows.next(), 1, 2) : null;
        } finally {
            Closeables.close(rows, txn);
        }
    }

    // The query joins the module to its privilege through privilege_id, within the caller's
    // tenant. A module with no matching privilege yields no row, so privilegeId returns null.
    private static final Statement MODULE_PRIVILEGE = StatementBuilder.query()
            .append("select p.security_group_id, p.id from wwv_flow_rt$modules m, wwv_flow_rt$privileges p"
                    + " where m.id = :id and m.security_group_id = :tenant_id and p.id = m.privilege_id")
            .parameter("id", JDBCKey.class).parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE).build();

    @Reference
    private Validator validator;
}

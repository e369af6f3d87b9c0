/*
 * The binding of a resource module to the privilege (scope) that protects it, by their names.
 * Its representation is {"moduleName":...,"privilegeName":...}.
 */
package oracle.dbtools.scope.module;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.validation.NotNull;

public class ModuleScope extends TenantEntityBase {

    public ModuleScope() {
    }

    public InputStream content() {
        // A new JSON object is built on every call from the current names. For example, "hr" and
        // "hr.read" give {"moduleName":"hr","privilegeName":"hr.read"}.
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p(MODULE_NAME, moduleName).p(PRIVILEGE_NAME, privilegeName);
        return new ByteArrayInputStream(JSONBuilder.toByteArray(json.options(), json.build()));
    }

    public String moduleName() {
        return moduleName;
    }

    public void moduleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String privilegeName() {
        return privilegeName;
    }

    public void privilegeName(String privilegeName) {
        this.privilegeName = privilegeName;
    }

    /**
     * ModuleScopes' reader uses these same keys, so the JSON written here and the JSON read there
     * agree on property names.
     */
    static final String MODULE_NAME = "moduleName";
    static final String PRIVILEGE_NAME = "privilegeName";

    @NotNull
    private String moduleName;
    @NotNull
    private String privilegeName;
}

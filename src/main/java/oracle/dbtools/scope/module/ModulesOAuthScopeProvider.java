/*
 * Gives the paths served by a resource module bound to a privilege that privilege as their OAuth
 * scope.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;
import oracle.dbtools.rt.resource.templates.v2.HasResourceTemplates;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplateMatch;

@Service(provides = OAuthScopeProvider.class)
public class ModulesOAuthScopeProvider implements OAuthScopeProvider {

    @Override
    public TenantIdentifier scopeForPath(CompoundPrincipal principal, String path) {
        ResourceTemplateMatch match = modules.resourceTemplate(principal, path);
        // A path that matches no resource template, or matches one outside any module, has no
        // scope, so null is returned without asking ModuleScopes.
        if (match == null || match.module() == null) {
            return null;
        }
        // The scope is the privilege id that ModuleScopes holds for the matched module's id,
        // returned as is.
        return scopes.privilegeId(principal, match.module().id());
    }

    /**
     * Both references are injected by the service model and must be present before scopeForPath is
     * called.
     */
    @Reference
    private HasResourceTemplates modules;

    @Reference
    private ModuleScopes scopes;
}

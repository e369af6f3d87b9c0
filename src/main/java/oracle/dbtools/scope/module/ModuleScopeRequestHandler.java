/*
 * One module to privilege binding at oauth2/mappings/scopes/{id} (the module's id): GET shows it,
 * PUT binds the module to another privilege, DELETE unbinds it.
 */
package oracle.dbtools.scope.module;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ModuleScopeRequestHandler extends TenantEntityItemRequestHandler<ModuleScope> {

    public ModuleScopeRequestHandler() {
        // This passes the URI templates, tenant-level access and the media type of the JSON
        // representation to the generic item handler.
        super(OAuthProfile.MODULE_SCOPE_URI_TEMPLATES, TenantEntityAccess.TENANT, OAuthProfile.OAUTH_MODULE_SCOPE_JSON);
    }

    @Override
    protected TreeReader<TenantEntity> entityGraphReader() {
        // PUT bodies are parsed by the store's reader, which also validates the binding before
        // returning it.
        return scopes.reader();
    }

    @Override
    protected ModuleScope existing(CompoundPrincipal principal, TenantIdentifier id) {
        // The binding is looked up by the tenant and module identifier of the request path.
        return scopes.entity(null, principal, id);
    }

    @Override
    protected void delete(CompoundPrincipal principal, ModuleScope existing) {
        // txn starts as null so that the finally block also runs when newTransaction throws.
        Transaction txn = null;
        try {
            txn = scopes.newTransaction(principal);
            // The binding is removed by the id of the entity already found, not by anything in the
            // request.
            scopes.delete(txn, principal, existing.id());
        } finally {
            Closeables.close(txn);
        }
    }

    @Override
    protected Entity process(CompoundPrincipal principal, ModuleScope existing) {
        // The body is the entity's own JSON, labelled with the same media type that the
        // constructor gave the base class.
        return Entities.entity(existing.content(), Entities.headers(HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_MODULE_SCOPE_JSON));
    }

    @Reference
    private ModuleScopes scopes;
}

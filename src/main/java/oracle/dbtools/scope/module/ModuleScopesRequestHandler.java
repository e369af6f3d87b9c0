/*
 * The module to privilege bindings of a tenant at oauth2/mappings/scopes/: GET lists them, POST
 * binds a module to a privilege.
 */
package oracle.dbtools.scope.module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Registered with the service model as a ResourceDispatcher; the `scopes` field below is injected
 * the same way and must be set before any request is handled, since every override dereferences
 * it.
 */
@Service(provides = ResourceDispatcher.class)
public class ModuleScopesRequestHandler extends TenantEntityCollectionRequestHandler {

    public ModuleScopesRequestHandler() {
        super(OAuthProfile.MODULE_SCOPE_URI_TEMPLATES, OAuthProfile.OAUTH_MODULE_SCOPE_JSON);
    }

    @Override
    protected TreeReader<TenantEntity> entityGraphReader() {
        // Incoming entities are read by the ModuleScopes service's own reader, so the shape of a
        // posted binding is defined there rather than in this handler.
        return scopes.reader();
    }

    @Override
    protected Iterator<FeedItem> items(Transaction txn, RequestEntity request) {
        // The principal is captured once, so every feed item's id below is built with the same
        // principal as the listing query.
        final CompoundPrincipal principal = request.principal();
        List<FeedItem> items = new ArrayList<FeedItem>();
        // The whole listing is put into a list inside the transaction before an iterator is
        // returned, and an empty result gives an empty iterator.
        for (final ModuleScope scope : scopes.entities(txn, principal)) {
            items.add(new FeedItem() {
                @Override
                public String id() {
                    // The id is computed from the captured principal and the scope id each time
                    // id() is called, not stored when the item is made.
                    return TenantIdentifiers.string(principal, scope.id());
                }

                @Override
                public ResultRow item() {
                    // Each row has two columns keyed by ModuleScope's name constants, holding the
                    // module name and the privilege name in the same order as the keys.
                    return ResultRows.row(new String[] { ModuleScope.MODULE_NAME, ModuleScope.PRIVILEGE_NAME },
                            new String[] { scope.moduleName(), scope.privilegeName() });
                }
            });
        }
        return items.iterator();
    }

    @Override
    protected Transaction transaction(CompoundPrincipal principal) {
        // Transactions come from ModuleScopes, so the listing in items() reads that service's data
        // for the request's principal.
        return scopes.newTransaction(principal);
    }

    @Reference
    private ModuleScopes scopes;
}

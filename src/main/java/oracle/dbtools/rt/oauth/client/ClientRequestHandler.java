/*
 * Serves a single OAuth client resource under the clients URI templates. The base item handler
 * drives the request, using ClientReader for incoming bodies and the Clients service to look up
 * and delete the client. Each client's representation is its stored content sent as JSON.
 */
package oracle.dbtools.rt.oauth.client;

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
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ClientRequestHandler extends TenantEntityItemRequestHandler<Client> {
  public ClientRequestHandler() {
    // CREATOR is passed to the base handler as the access rule for these items.
    super(OAuthProfile.CLIENT_URI_TEMPLATES, TenantEntityAccess.CREATOR, OAuthProfile.OAUTH_CLIENT_JSON);
  }
  
  @Reference
  private Clients clients;
  
  @Reference
  private Validator validator;
  
  @Override
  protected TreeReader<TenantEntity> entityGraphReader() {
    return new ClientReader(this.validator);
  }
  
  @Override
  protected Client existing(CompoundPrincipal principal, TenantIdentifier id) {
    // The lookup passes a null transaction rather than opening one.
    return this.clients.entity(null, principal, id);
  }
  
  @Override
  protected void delete(CompoundPrincipal principal, Client existing) {
    Transaction txn = null;
    try {
      // The delete runs in its own transaction, which the finally block closes even if the delete
      // throws.
      txn = this.clients.newTransaction(principal);
      this.clients.delete(txn, principal, existing.id());
    } finally {
      Closeables.close(txn);
    } 
  }
  
  @Override
  protected Entity process(CompoundPrincipal principal, Client existing) {
    // The body is the client's stored content unchanged, with only a Content-Type header added.
    return Entities.entity(existing.content(), 
        Entities.headers(HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_CLIENT_JSON));
  }
}

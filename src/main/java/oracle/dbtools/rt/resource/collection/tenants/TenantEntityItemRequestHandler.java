package oracle.dbtools.rt.resource.collection.tenants;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantEntityAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.resource.collection.ItemRequestHandler;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.WebException;

/**
 * Tenant entity item request handler
 * 
 * @param <T> tenant entity type
 */
public abstract class TenantEntityItemRequestHandler<T extends TenantEntity>
    extends ItemRequestHandler<T> {

  @Reference private TenantEntityTreeStorage storage;

  /**
   * @param uriTemplates templates to apply
   * @param entityAccess entity access
   * @param acceptable the acceptable content types
   */
  protected TenantEntityItemRequestHandler(final CollectionUriTemplates uriTemplates, 
      final TenantEntityAccess entityAccess, final ContentType... acceptable) {
    super(uriTemplates, new TenantEntityAuthorizationPolicy<T>(entityAccess), acceptable);
  }
  
  /**
   * Returns a reader capable of reading a valid entity graph for the item
   * 
   * @return entity graph reader, never {@code null}
   */
  protected abstract TreeReader<TenantEntity> entityGraphReader();
  
  @Override protected TenantIdentifier 
      id(final CompoundPrincipal principal, final String idValue) {
    final TenantPrincipal tenant = TenantPrincipal.tenant(principal);
    return tenant.valueOf(idValue);
  }

  @Override protected void put(final CompoundPrincipal principal, final T existing,
      final ContentType contentType, final InputStream content) {
    try {
      storage.update(principal, existing.id(), entityGraphReader().read(principal, content));
    } catch (final IOException e) {
      throw WebException.internalError(e);
    }
  }

  @Override protected String string(final CompoundPrincipal principal, final TenantIdentifier id) {
    return TenantIdentifiers.string(principal, id);
  }
}

/*
 * Creates items in a tenant entity collection and builds their location strings. The POSTed body
 * is parsed by the subclass's entityGraphReader into a TenantEntity graph for the principal. That
 * graph is stored through TenantEntityTreeStorage, whose returned identifier is the new item's id.
 * The id is rendered with TenantIdentifiers.string when the base class builds the new item's
 * location.
 */
package oracle.dbtools.rt.resource.collection.tenants;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.CollectionRequestHandler;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.WebException;

/**
 * Tenant entity collection request handler
 */
public abstract class TenantEntityCollectionRequestHandler 
  extends CollectionRequestHandler<TenantIdentifier> {

  @Reference TenantEntityTreeStorage storage;

  protected TenantEntityCollectionRequestHandler(final CollectionUriTemplates uriTemplates,
      final ContentType... acceptable) {
    super(uriTemplates, acceptable);
  }

  @Override protected TenantIdentifier 
      create(final CompoundPrincipal principal, final InputStream content) {
    try {
      // The reader must be non-null, since it is dereferenced directly.
      return storage.create(principal, entityGraphReader().read(principal, content));
    } catch (final IOException e) {
      // This create cannot throw checked exceptions, so a read failure surfaces as an internal
      // error.
      throw WebException.internalError(e);
    }
  }

  /**
   * Returns a reader capable of reading a valid entity graph for the collection
   * 
   * @return entity graph reader, never {@code null}
   */
  protected abstract TreeReader<TenantEntity> entityGraphReader();

  /**
   * The base class calls this only for a non-null id returned by create.
   */
  @Override protected String 
      string(final CompoundPrincipal principal, final TenantIdentifier id) {
    return TenantIdentifiers.string(principal, id);
  }
}

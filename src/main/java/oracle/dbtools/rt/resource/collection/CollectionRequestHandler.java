package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;

/**
 * Collection request handler
 * 
 * @param <PK> primary key type of item in collection
 */
public abstract class CollectionRequestHandler<PK> extends RequestHandler {

  @Reference protected Validator validator;
  private final ContentType[] acceptable;
  
  private final CollectionUriTemplates uriTemplates;

  /**
   * @param uriTemplates templates to apply
   */
  protected CollectionRequestHandler(final CollectionUriTemplates uriTemplates, 
      final ContentType... acceptable) {
    super(metadata(uriTemplates));
    this.uriTemplates = uriTemplates;
    this.acceptable = acceptable;
  }

  /**
   * Attempt to create a new entity in the collection
   * 
   * @param principal principal
   * @param contentType content type of inbound entity
   * @param content inbound entity content
   * @return URL of new entity or null if no new URL returned
   * @throws IOException if something goes wrong
   */
  protected String create(final CompoundPrincipal principal, final ContentType contentType,
      final InputStream content) throws IOException {
    Requests.acceptable(contentType, acceptable);
    final PK id = create(principal, content);
    String location = null;
    if (id != null)
      location = location(principal, uriTemplates, id);
    return location;
  }

  /**
   * Best effort to create a new entity in the collection
   * 
   * @param principal the principal
   * @param content inbound entity content
   * @return id of new entity or null if no new URL is expected
   */
  protected abstract PK create(final CompoundPrincipal principal, final InputStream content);

  /**
   * @param principal active principal
   * @return transaction to use for the duration of the request
   */
  protected abstract Transaction transaction(final CompoundPrincipal principal);

  @Override protected Entity get(final RequestEntity request) throws IOException {
    Transaction txn = null;
    try {
      txn = transaction(request.principal());
      if (txn == null)
        throw new IllegalStateException();
      final JSONRepresentation rep = new JSONRepresentation(false);
      final Iterator<FeedItem> items = items(txn, request);
      return alsoClose(rep.toRepresentation(request, -1, 
          Iterators.transform(items, FeedItemTransform.INSTANCE)), txn);
    } catch (final IOException e) {
      Closeables.close(txn);
      throw e;
    } catch (final RuntimeException e) {
      Closeables.close(txn);
      throw e;
    }
  }

  /**
   * Returns items in the collection. Derived types may return a subset or all.
   * 
   * @param txn non-null transaction
   * @param request the request
   * @return items in the collection
   */
  protected abstract Iterator<FeedItem> items(final Transaction txn, final RequestEntity request);
  
  @Override protected Entity post(final RequestEntity request) throws IOException {
    final String location = create(request.principal(), request.contentType(), 
        request.body());
    return created(location);
  }

  /**
   * Returns the string associated with the given pk. Best effort to return the string associated
   * with the given pk so that it may be used when constructing a URL
   * 
   * @param principal principal
   * @param id pk
   * @return string for pk
   */
  protected String string(final CompoundPrincipal principal, final PK id) {
    return id.toString();
  }

  private Entity created(final String location) {
    return Entities.entity(StreamCopy.emptyStream(), 
        Entities.headers("X-APEX-FORWARD", location, "X-APEX-STATUS-CODE", 
            Integer.toString(HttpStatusCode.CREATED.statusCode())));
  }

  private String location(final CompoundPrincipal principal, 
      final CollectionUriTemplates uriTemplates, final PK id) {
    return uriTemplates.relativeItem().encode("id", string(principal, id));
  }

  private static RequestHandlerMetaData metadata(final CollectionUriTemplates uriTemplates) {
    return RequestHandlerMetaData.builder(uriTemplates.collection(), 
          HttpMethod.GET, HttpMethod.POST).securityConfig(SecurityConfigs.SECURE_REST_SERVICE)
          .build();
  }
}

package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.AuthorizationPolicy.Access;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * Request handler for an item within a collection. The {@code toString} of the
 * handler returns information concerning the URL template, authorization policy
 * and content types.
 * 
 * @param <T> the entity type
 */
public abstract class ItemRequestHandler<T extends TenantEntity> extends RequestHandler {

  private final ContentType[] acceptable;
  private final AuthorizationPolicy<T> authorizationPolicy;

  private final URITemplate relativeTemplate;

  private final URITemplate template;

  /**
   * @param uriTemplates the URI template to decode the PK from the URI and the
   *          URI template to encode a URI for the item
   * @param authorizationPolicy the authorization policy to apply to the entity
   * @param acceptable the content types for accepted entities in {@code put}
   *          requests, may be zero which means {@code put} isn't supported
   */
  protected ItemRequestHandler(final CollectionUriTemplates uriTemplates, 
      final AuthorizationPolicy<T> authorizationPolicy, final ContentType... acceptable) {
    super(metadata(uriTemplates));
    this.template = uriTemplates.item();
    this.authorizationPolicy = authorizationPolicy;
    this.relativeTemplate = uriTemplates.relativeItem();
    this.acceptable = acceptable;
  }

  @Override
  public String toString() {
    return "ItemRequestHandler [template=" + template + ", authorizationPolicy="
        + authorizationPolicy + ", acceptable=" + Arrays.toString(acceptable) + "]";
  }

  /**
   * Deletes the given entity. Derived types may elect to support {@code delete}
   * by overriding this. Implementations are
   * expected to return an {@code 204} HTTP status code if the update succeeds
   * and a {@code 404} HTTP status code if it doesn't exist.
   * <p>
   * Default implementation throws {@code 405} Method Not Allowed.
   * 
   * @param principal the principal
   * @param existing the existing entity
   */
  protected void delete(final CompoundPrincipal principal, final T existing) {
    throw methodNotAllowed(HttpMethod.DELETE);
  }

  /**
   * Deletes the given entity.
   */
  @Override protected final Entity delete(final RequestEntity request) throws IOException {
    final CompoundPrincipal principal = request.principal();
    final T existing = existing(request);
    final Access access = authorize(principal, existing);
    if (Access.writeAccess(access)) {
      delete(principal, existing);
      return HttpResources.NO_CONTENT;
    }
    throw WebException.notAuthorized();
  }

  /**
   * Returns the entity with the given ID. The entity is expected to already
   * exist.
   * 
   * @param principal the principal
   * @param id the entity ID
   * @return existing entity or {@code null} if it doesn't exist
   */
  protected abstract T existing(final CompoundPrincipal principal, final TenantIdentifier id);

  @Override protected final Entity get(final RequestEntity request) throws IOException {
    final CompoundPrincipal principal = request.principal();
    final T existing = existing(request);
    final Access access = authorize(principal, existing);
    final boolean readAccess = Access.readAccess(access);
    if (readAccess)
      return process(principal, existing);
    throw WebException.notAuthorized();
  }

  /**
   * Returns an ID instance for the given string, the string being the relative
   * representation from the path of the URI. Never null, may throw
   * {@code 400} bad request for invalid begin or invalid IDs.
   * 
   * @param principal the principal
   * @param idValue the ID string
   * @return the ID instance
   */
  protected abstract TenantIdentifier id(final CompoundPrincipal principal, final String idValue);

  /**
   * Implements the given {@code post} request. Defaults to {@code 405} Method
   * Not Allowed.
   * 
   * @param request POST request
   * @return response entity
   * @throws IOException to indicate an I/O problem
   */
  @Deprecated
  @Override
  protected final Entity post(final RequestEntity request) throws IOException {
    return super.post(request);
  }

  /**
   * Processes the given entity responding with a best effort representation.
   * Implementation is required to close the target entity.
   * 
   * @param principal the principal
   * @param existing the existing entity
   * @return the representation for the given entity
   */
  protected abstract Entity process(final CompoundPrincipal principal, final T existing);

  /**
   * Puts the given entity. Derived types may elect to support {@code PUT} by overriding this
   * method. Implementations are expected to return <tt>204</tt> on
   * success and likely {@code 404} if the entity doesn't exist; however this is not automatically
   * handled.
   * 
   * @param principal user
   * @param existing existing entity
   * @param contentType content type of inbound entity
   * @param body extract inbound entity from this entity's body
   */
  protected void put(final CompoundPrincipal principal, final T existing,
      final ContentType contentType, final InputStream body) {
    throw methodNotAllowed(HttpMethod.PUT);
  }

  /**
   * Updates the given entity and responds with a forward to the item's
   * location. Derived types override
   * {@link #put(CompoundPrincipal, TenantEntity, ContentType, InputStream) put}
   * to support updates.
   */
  @Override protected final Entity put(final RequestEntity request) throws IOException {
    final CompoundPrincipal principal = request.principal();
    final T existing = existing(request);
    final Access access = authorize(principal, existing);
    if (Access.writeAccess(access)) {
      Requests.acceptable(request.contentType(), acceptable);
      put(principal, existing, request.contentType(), request.body());
      // forward to the updated item's location
      String location = relativeTemplate.encode("id", string(principal, existing.id()));
      return Entities.entity(null, Entities.headers("X-APEX-FORWARD", location));
    }
    throw WebException.notAuthorized();
  }
  
  /**
   * Returns the string associated with the item ID. Derived types may wish to
   * override to return a different string for the ID, such as a true SQL key
   * where the implementation uses a string ID. The string is URI encoded and
   * can be decoded and used to reconstruct the ID.
   * <p>
   * Default implementation returns the given ID's {@code toString}.
   * 
   * @param principal the principal
   * @param id the ID
   * @return the string for the ID
   */
  protected String string(final CompoundPrincipal principal, final TenantIdentifier id) {
    return id.toString();
  }

  private Access authorize(final Principal principal, final T existing) {
    return authorizationPolicy.authorize(principal, existing);
  }
  
  private T existing(final RequestEntity request) {
    final CompoundPrincipal principal = request.principal();
    final TenantIdentifier id = id(request);
    final T existing = existing(principal, id);
    if (existing == null)
      throw WebException.notFound();
    return existing;
  }

  private TenantIdentifier id(final RequestEntity request) {
    final Map<String, String> params = template.decode(request.path());
    final String text = params.get("id");
    return id(request.principal(), text);
  }

  private static RequestHandlerMetaData metadata(final CollectionUriTemplates uriTemplates) {
    return RequestHandlerMetaData.builder(uriTemplates.item(), 
        HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE)
          .securityConfig(SecurityConfigs.SECURE_REST_SERVICE).build();
  }
}

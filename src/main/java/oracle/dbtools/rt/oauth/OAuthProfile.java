/*
 * Constants shared by the OAuth resources: the collection URI templates for clients, scope
 * mappings, roles and scopes, and the content types of their representations. All four content
 * types are the same JSON type, so they differ only by name.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;

public interface OAuthProfile {
  /**
   * ClientsOAuthScopeProvider also matches request paths against this template.
   */
  CollectionUriTemplates CLIENT_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates("oauth2/clients");
  
  CollectionUriTemplates MODULE_SCOPE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates("oauth2/mappings/scopes");
  
  ContentType OAUTH_CLIENT_JSON = ContentTypes.JSON;
  
  ContentType OAUTH_MODULE_SCOPE_JSON = ContentTypes.JSON;
  
  ContentType OAUTH_ROLE_JSON = ContentTypes.JSON;
  
  ContentType OAUTH_SCOPE_JSON = ContentTypes.JSON;
  
  CollectionUriTemplates ROLE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates("oauth2/roles");
  
  CollectionUriTemplates SCOPE_URI_TEMPLATES = CollectionUriTemplates.collectionUriTemplates("oauth2/scopes");
}

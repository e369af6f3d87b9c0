/*
 * Claims the paths that belong to OAuth clients, meaning the clients collection and client scope
 * resources, and gives them a scope identifier.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.OAuthScopeProvider;

/**
 * Defines OAuth scope for clients resources.
 * 
 * @see OAuthScopeProvider
 */
@Service
public class ClientsOAuthScopeProvider implements OAuthScopeProvider {
	/**
	 * Get clients OAuth scope for {@code path}.
	 * 
	 * <p>Recognizes resources in the {@code oauth2/clients} collection and client scopes resources.</p>
	 */
	@Override
	public TenantIdentifier scopeForPath(CompoundPrincipal principal, String path) {
		boolean isClient = OAuthProfile.CLIENT_URI_TEMPLATES.matches(path) 
				|| ClientScopesRequestHandler.URI_TEMPLATE.matches(path);
		if (!isClient) {
			// Returning null here lets ScopeAuthorizationPolicies.scope go on to the next
			// provider.
			return null;
		}
		
		// Any non-null value ends that search. A new anonymous identifier with no members of its
		// own is made on every call.
		return new TenantIdentifier() { };
	}
}

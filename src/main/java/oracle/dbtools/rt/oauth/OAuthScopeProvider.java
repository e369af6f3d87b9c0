/*
 * Maps a request path to the OAuth scope (privilege) that protects it.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface OAuthScopeProvider {
	/**
	 * @return the scope protecting {@code path}, or {@code null} when this provider does not know the path
	 */
	TenantIdentifier scopeForPath(CompoundPrincipal principal, String path);
}

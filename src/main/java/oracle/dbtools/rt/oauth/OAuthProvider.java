/*
 * The OAuth2 authorization server operations the OAuth web endpoints and the bearer token
 * authenticator use.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.RequestEntity;

public interface OAuthProvider {

	/** Records the resource owner's decision on a pending approval and redirects to the client */
	void approveRequest(RequestEntity request);

	/** The approval request the resource owner must decide on */
	ApprovalRequest pendingRequest(RequestEntity request);

	/** Answers a token endpoint request */
	Entity tokenRequest(RequestEntity request);

	BearerTokenVerification validateBearerToken(CompoundPrincipal principal, TenantIdentifier scopeId, String token);
}

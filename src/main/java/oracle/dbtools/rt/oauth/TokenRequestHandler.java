/*
 * The OAuth2 token endpoint (POST oauth2/token). The client is authenticated beforehand with its
 * client id and secret in the OAUTH_CLIENT realm; the OAuth provider answers the grant.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.SecurityConstraint;

@Service(
		provides = ResourceDispatcher.class
	)
public class TokenRequestHandler extends RequestHandler {

	public TokenRequestHandler() {
		super(META_DATA);
	}

	@Override
	protected Entity post(final RequestEntity request) throws IOException {
		return oauth.tokenRequest(request);
	}

	@Reference
	private OAuthProvider oauth;

	static final String PATH = "oauth2/token";

	public static final RequestHandlerMetaData META_DATA = metadata(PATH, HttpMethod.POST)
			.securityConfig(new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.OAUTH_CLIENT, LogonRealm.NONE))
			.build();
}

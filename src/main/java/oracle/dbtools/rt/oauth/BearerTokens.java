/*
 * Authenticates resource-template requests that carry an OAuth bearer token in the Authorization
 * header. verify() gathers that header and a compound principal through callbacks, extracts the
 * token, resolves the scope being accessed, and asks each registered OAuthProvider in turn to
 * validate it. The first provider that returns a decisive status settles the result. Challenges
 * built for the Bearer scheme carry the invalid_token or insufficient_scope error codes in failed
 * results. The static bearerToken helper lets other code pull the token from a request entity.
 */
package oracle.dbtools.rt.oauth;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * Authenticator that works with bearer tokens.
 */
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
@Service(
		priority = 3
	)
public class BearerTokens extends SessionAuthenticatorBase implements RealmAuthenticator {

	/**
	 * Returns unknown when there is no Authorization header or it lacks the Bearer prefix, public
	 * resource when no scope applies, and otherwise valid, not authorized or invalid as decided
	 * below.
	 */
	@Override
	public AuthenticationResult verify(final CallbackHandler callbackHandler) {
		
		// known authentication headers
		
		final HeaderCallback authorization = new HeaderCallback(HttpHeader.AUTHORIZATION.text());
		final HeaderCallback p = new HeaderCallback("X-APEX-PATH");
		final CompoundPrincipalCallback cp = new CompoundPrincipalCallback();
		// All three callbacks are filled by one pass of the handler before any of their values is
		// read.
		callback(callbackHandler, new Callback[]{authorization, p, cp});
		p.getValue();
		final CompoundPrincipal principal = cp.getPrincipal();

		// check for bearer authorization
		
		final String value = authorization.getValue();
		if (value != null) {
			final String token = bearerToken(value);
			if (token != null) {
				
				// scope identifier
				
				final TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(callbackHandler);
				// A request with a token but no resolvable scope is treated as a public resource,
				// and the token is not checked.
				if (scopeId == null) {
					return AuthenticationResult.publicResource();
				}
				
				// validate bearer token
				
				final Iterable<OAuthProvider> providers = ServiceLocator.acquireAll(OAuthProvider.class);
				for (final OAuthProvider oauth: providers) {
					try {
						
						// validate bearer token:
						// -- is the token valid, not expired/revoked/malformed?
						// -- is the identity required (if specified)?
						// -- is the associated scope authorized?
						
						final BearerTokenVerification verification = oauth.validateBearerToken(principal, scopeId, token);
						switch (verification.status()) {
						case INSUFFICENT_AUTHORITY:
							return AuthenticationResult.notAuthorized(INSUFFICIENT_SCOPE);
						case VALID:
							final Principal userPrincipal = Principals.user(verification.user());
							return AuthenticationResult.valid(principals(userPrincipal));
						case EXPIRED:
							return AuthenticationResult.invalid(INVALID_TOKEN);
						default:
							// not decided by this provider, try the next one
							continue;
						}
					}
					catch (WebException e) {
						// An internal server error from one provider is swallowed so the next
						// provider can try; a WebException with any other status propagates to the
						// caller.
						if (!HttpStatusCode.INTERNAL_SERVER_ERROR.equals(e.statusCode())) {
							throw e;
						}
					}
				}
				// Reached when no provider returned a decisive status, including when no providers
				// are registered.
				return AuthenticationResult.invalid(INVALID_TOKEN);
			}
		}
		
		// not a valid bearer token
		
		return AuthenticationResult.unknown();
	}
	
    /**
     * Extract a bearer token from an authorization header
     * @param request entity
     * @return bearer token, or {@code null} if no valid bearer token exists
     */
    public static String bearerToken(final RequestEntity request) {
 		// A missing Authorization header gives null.
 		String bearerToken = null;
 		final EntityHeader authorization = request.headers().header(HttpHeader.AUTHORIZATION);
 		if (authorization != null) {
 			final String value = authorization.value();
 			bearerToken = bearerToken(value);
 		}
 		return bearerToken;
    }
    
	/**
	 * The prefix check is case-insensitive and needs a space after the scheme: "Bearer abc123" and
	 * "bearer abc123" both give "abc123", while "Basic dXNlcg==" gives null. The token is trimmed,
	 * so "Bearer   x " gives "x", and "Bearer " alone gives an empty string rather than null.
	 */
	private static String bearerToken(final String value) {
		String bearerToken = null; // otherwise, basic authentication flow
		if (value.length() > BEARER.length() && value.toLowerCase().startsWith(BEARER.toLowerCase() + " ")) {
			bearerToken = value.substring(BEARER.length()+1).trim();
		}
		return bearerToken;
	}
	
	public static final String BEARER = "Bearer";
	private static final Challenges _CHALLENGES = new ChallengesProvider(Iterables.empty());
	private static final AuthenticationChallenge UNKNOWN = _CHALLENGES.builder(BEARER).build();
	
	private static final String ERROR_INVALID_TOKEN = "invalid_token";
	private static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";
	
	private static final Translatable ERROR_INVALID_TOKEN_DESCRIPTION = new TranslatableMessage(ResourceTemplateMessages.class, "BearerTokens.0", "The provided token is expired, revoked, malformed, or invalid for other reasons");
	private static final Translatable ERROR_INSUFFICENT_SCOPE_DESCRIPTION = new TranslatableMessage(ResourceTemplateMessages.class, "BearerTokens.1", "The provided token is not authorized to access this resource");

	/**
	 * Challenge attached to invalid results, carrying the invalid_token error code and its
	 * translatable description.
	 */
	private static final AuthenticationChallenge INVALID_TOKEN = _CHALLENGES.builder(BEARER).error(ERROR_INVALID_TOKEN, ERROR_INVALID_TOKEN_DESCRIPTION).build();
	/**
	 * Challenge attached to not-authorized results when a provider reports insufficient authority
	 * for the scope.
	 */
	private static final AuthenticationChallenge INSUFFICIENT_SCOPE = _CHALLENGES.builder(BEARER).error(ERROR_INSUFFICIENT_SCOPE, ERROR_INSUFFICENT_SCOPE_DESCRIPTION).build();
}

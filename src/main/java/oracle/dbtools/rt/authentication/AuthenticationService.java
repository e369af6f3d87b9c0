// Authenticates requests: runs the authenticators of a resource's realm and turns their result into the request's user or an error.
package oracle.dbtools.rt.authentication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.SecurityConstraint;

@Service
public class AuthenticationService {

    /**
     * Asks the authenticators of the realm in turn; the first whose answer is not
     * {@link AuthenticationStatus#UNKNOWN} decides.
     */
    public AuthenticationResult authenticate(final SecurityConfig securityConfig, final CallbackHandler callbackHandler) {
        AuthenticationResult result = AuthenticationResult.unknown();
        for (final Authenticator authenticator : authenticators(securityConfig.realm())) {
            result = authenticator.authenticate(callbackHandler);
            if (AuthenticationStatus.UNKNOWN != result.status()) {
                break;
            }
        }
        return result;
    }

    /**
     * Authenticates a request for a resource.
     *
     * @return the authenticated user, or null when the request goes on as it is (a public resource,
     *         or no credentials were presented; the resource's own security constraint then decides)
     * @throws oracle.dbtools.rt.web.WebException when the credentials were rejected: a redirect to
     *         the sign-on form of the logon realm, or an {@link AuthenticationException}
     */
    public CompoundPrincipal verify(final SecurityConfig securityConfig, final RequestEntity request) {
        if (securityConfig == null || AuthenticationRealm.NONE == securityConfig.realm()) {
            return null;
        }
        final AuthenticationResult result = authenticate(securityConfig, new BaseHandler(request, basicCredentials(request)));
        final LogonRealm logonRealm = securityConfig.logonRealm();
        final boolean signOn = logonRealm != null && LogonRealm.NONE != logonRealm;
        switch (result.status()) {
        case VALID:
            final CompoundPrincipal user = CompoundPrincipal.compound(result);
            if (user == null) {
                return null;
            }
            if (signOn) {
                final AuthenticationStatus authorized = logonRealm.authorize(user);
                if (AuthenticationStatus.VALID != authorized) {
                    throw securityConfig.notAuthorized(request, authorized);
                }
            }
            return user;
        case INVALID:
            if (signOn) {
                throw securityConfig.notAuthorized(request, result.status());
            }
            throw new AuthenticationException(HttpStatusCode.UNAUTHORIZED, result.challenge());
        case NOT_AUTHORIZED:
            if (signOn) {
                throw securityConfig.notAuthorized(request, result.status());
            }
            throw new AuthenticationException(HttpStatusCode.FORBIDDEN, result.challenge());
        case UNKNOWN:
            if (signOn && requiresUser(securityConfig.constraint())) {
                throw securityConfig.notAuthorized(request, result.status());
            }
            return null;
        default:
            return null;
        }
    }

    /**
     * The RealmAuthenticator services annotated with the realm, highest priority first. A resource
     * owner's credentials are checked by the Authenticator services; the users of RESTful services
     * may also be signed on with a session.
     */
    private List<Authenticator> authenticators(final AuthenticationRealm realm) {
        final List<Authenticator> authenticators = new ArrayList<Authenticator>();
        if (AuthenticationRealm.RESOURCE_OWNER == realm) {
            for (final Authenticator authenticator : ServiceLocator.acquireAll(Authenticator.class)) {
                authenticators.add(authenticator);
            }
            return authenticators;
        }
        authenticators.addAll(realmAuthenticators(realm));
        if (AuthenticationRealm.RESOURCE_TEMPLATES == realm) {
            authenticators.addAll(realmAuthenticators(AuthenticationRealm.SESSION));
        }
        return authenticators;
    }

    private static List<Authenticator> realmAuthenticators(final AuthenticationRealm realm) {
        final List<Authenticator> authenticators = new ArrayList<Authenticator>();
        for (final RealmAuthenticator authenticator : ServiceLocator.acquireAll(RealmAuthenticator.class)) {
            final Authenticates authenticates = authenticator.getClass().getAnnotation(Authenticates.class);
            if (authenticates != null && realm == authenticates.value()) {
                authenticators.add(authenticator);
            }
        }
        return authenticators;
    }

    private static boolean requiresUser(final SecurityConstraint constraint) {
        return SecurityConstraint.AUTHENTICATED == constraint || SecurityConstraint.SECURE_AND_AUTHENTICATED == constraint;
    }

    /**
     * The user name and password of an {@code Authorization: Basic} header, or null.
     */
    private static Pair<String, char[]> basicCredentials(final RequestEntity request) {
        final EntityHeader authorization = request.headers().header(HttpHeader.AUTHORIZATION);
        if (authorization != null) {
            final String value = authorization.value().trim();
            if (value.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
                try {
                    final String decoded = new String(Base64.getDecoder().decode(value.substring(BASIC.length()).trim()),
                            StandardCharsets.UTF_8);
                    final int colon = decoded.indexOf(':');
                    if (colon != -1) {
                        return Pair.pair(decoded.substring(0, colon), decoded.substring(colon + 1).toCharArray());
                    }
                } catch (IllegalArgumentException e) {
                    // not Base64: no credentials
                }
            }
        }
        return null;
    }

    private static final String BASIC = "Basic ";
}

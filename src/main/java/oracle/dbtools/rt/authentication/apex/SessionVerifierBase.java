package oracle.dbtools.rt.authentication.apex;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.oauth.ScopeAuthorizationPolicies;

/**
 * Abstract class. It is base class for session verification policies used by APEX REST API. 
 *
 */
public abstract class SessionVerifierBase extends SessionAuthenticatorBase {

    protected SessionVerifierBase() {
        super();
    }

    /**
     * Authorizes the request against the given user and roles.
     * 
     * @param callbackHandler handler supplying details of the request to be authorized
     * @param user the authenticated user name
     * @param roles the roles of the user
     * @return whether the request can be processed or not
     */
    protected AuthenticationResult authorize(final CallbackHandler callbackHandler, String user,
            String... roles) {
        if (roles == null) {
            roles = new String[0];
        }
        final Iterable<Principal> authenticatedUser = Iterables.iterable(Principals
                .principals(user, roles));
        boolean valid = authorize(callbackHandler, authenticatedUser);
        if (valid) {
            return AuthenticationResult.valid(authenticatedUser);
        }
        else {
            return AuthenticationResult.invalid();
        }
    }

    protected boolean authorize(final CallbackHandler callbackHandler,
            final Iterable<Principal> authenticatedUser) {

        final CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
        final HeaderCallback pathHeader = new HeaderCallback("X-APEX-PATH");
        callback(callbackHandler, new Callback[]{pathHeader, principalCallback});
        final CompoundPrincipal principal = principalCallback.getPrincipal();

        pathHeader.getValue();
        final TenantIdentifier scopeId = ScopeAuthorizationPolicies.scope(callbackHandler);

        if (scopeId == null) {
            return true;
        }
        final CompoundPrincipal authenticated = principal.identifiedAs(authenticatedUser);
        return ScopeAuthorizationPolicies.authorizeScope(authenticated, scopeId);
    }
}

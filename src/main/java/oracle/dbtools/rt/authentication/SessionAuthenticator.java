/*
 * Authenticates form credentials in the LOGON realm and, when they are valid, upgrades the
 * pre-logon session to an authenticated one. After the base class accepts the credentials, it asks
 * the callback handler for the _com.oracle.al session attribute that PreLogonState stored. If that
 * attribute is present, its start path and realm seed an authenticated SessionState, which is
 * added to the principals as a ServletSessionPrincipal. LogonRealm.logon then copies that
 * principal into the redirect's session attributes.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.session.ServletSessionPrincipal;
import oracle.dbtools.rt.session.SessionState;

@Service
@Authenticates(AuthenticationRealm.LOGON)
public class SessionAuthenticator extends LogonAuthenticatorBase implements RealmAuthenticator {

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        AuthenticationResult result = super.authenticate(callbackHandler);
        if (result.isValid()) {
            ServletSessionCallback s = new ServletSessionCallback("_com.oracle.al");
            final Callback[] callbacks = new Callback[] {s};
            try {
                // I/O and unsupported-callback failures propagate through wrap instead of turning
                // into an invalid result.
                callbackHandler.handle(callbacks);
            } catch (IOException e) {
                throw wrap(e);
            } catch (UnsupportedCallbackException e) {
                throw wrap(e);
            }
            SessionState preLogonSession = (SessionState)s.getAttribute();
            // Without a pre-logon session the base result is returned unchanged, so no
            // authenticated session attribute is added.
            if (preLogonSession != null) {
                String startPath = preLogonSession.startPath();
                LogonRealm realm = preLogonSession.logonRealm();
                return session(startPath, realm, result);
            }
        }
        return result;
    }

    /**
     * Returns invalid when CompoundPrincipal.compound yields null. Otherwise it returns the
     * original principals followed by the new session principal, so the first principal, which
     * hasUserPrincipal checks, stays the same.
     */
    private AuthenticationResult session(String startPath, LogonRealm realm, Iterable<Principal> principals) {
        CompoundPrincipal principal = CompoundPrincipal.compound(principals);
        if (principal == null) {
        	return AuthenticationResult.invalid();
        }
        SessionState session = SessionState.authenticatedSession(startPath, realm, principal);
        ArrayList<Principal> all = new ArrayList<Principal>();
        Iterables.add(all, principals);
        all.add(new ServletSessionPrincipal("_com.oracle.al", session));
        return AuthenticationResult.valid(all);
    }

}

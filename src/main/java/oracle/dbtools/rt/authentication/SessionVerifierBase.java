// Verifies a request by the signed-on session (SessionState) held in its HTTP session.
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.session.SessionState;

public class SessionVerifierBase extends SessionAuthenticatorBase {

    protected SessionVerifierBase() {
        super();
    }

    @Override
    protected AuthenticationResult verify(final CallbackHandler callbackHandler) {
        // The callback asks for the HTTP session attribute stored under SessionState.ATTRIBUTE;
        // the handler fills it in place, and the value is read back afterwards.
        final ServletSessionCallback s = new ServletSessionCallback(SessionState.ATTRIBUTE);
        callback(callbackHandler, s);
        final Object attribute = s.getAttribute();
        // instanceof is also false for null, so a request with no session or no such attribute
        // falls through to unknown.
        if (attribute instanceof SessionState) {
            final SessionState session = (SessionState)attribute;
            if (session.authenticated()) {
                // The stored session state is cast to CompoundPrincipal and becomes the principal
                // of the valid result.
                return AuthenticationResult.valid((CompoundPrincipal)session.state());
            }
        }
        // Reached when there is no SessionState or it is not authenticated; unknown is returned
        // rather than a valid result.
        return AuthenticationResult.unknown();
    }
}

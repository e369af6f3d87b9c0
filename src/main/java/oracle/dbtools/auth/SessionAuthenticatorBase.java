// Base of the authenticators that verify credentials already established (a session, a token, the container's user).
package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

public abstract class SessionAuthenticatorBase extends AuthenticatorBase {

    protected SessionAuthenticatorBase() {
        super();
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        return verify(callbackHandler);
    }

    protected abstract AuthenticationResult verify(CallbackHandler callbackHandler);
}

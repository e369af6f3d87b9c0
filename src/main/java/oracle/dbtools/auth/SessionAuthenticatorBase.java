// Base of the authenticators that verify credentials already established (a session, a token, the container's user).
package oracle.dbtools.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public abstract class SessionAuthenticatorBase extends AuthenticatorBase {

    protected SessionAuthenticatorBase() {
        super();
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        return verify(callbackHandler);
    }

    protected void callback(final CallbackHandler callbackHandler, final Callback... callbacks) {
        try {
            callbackHandler.handle(callbacks);
        } catch (IOException e) {
            throw wrap(e);
        } catch (UnsupportedCallbackException e) {
            throw wrap(e);
        }
    }

    protected abstract AuthenticationResult verify(CallbackHandler callbackHandler);
}

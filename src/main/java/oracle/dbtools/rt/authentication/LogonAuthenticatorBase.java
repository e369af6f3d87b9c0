// Checks a user name and password with the Authenticator services, highest priority first.
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.service.ServiceLocator;

public abstract class LogonAuthenticatorBase extends AuthenticatorBase {

    /**
     * An empty user name or password is invalid. Otherwise the first Authenticator that knows the
     * user decides; when none does, the credentials are invalid.
     */
    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        final NameCallback n = new NameCallback("username");
        final PasswordCallback p = new PasswordCallback("password", false);
        callback(callbackHandler, n, p);
        final char[] password = p.getPassword();
        if (n.getName() == null || n.getName().isEmpty() || password == null || password.length == 0) {
            return AuthenticationResult.invalid();
        }
        for (final Authenticator authenticator : ServiceLocator.acquireAll(Authenticator.class)) {
            final AuthenticationResult result = authenticator.authenticate(callbackHandler);
            if (AuthenticationStatus.UNKNOWN != result.status()) {
                return result;
            }
        }
        return AuthenticationResult.invalid();
    }
}

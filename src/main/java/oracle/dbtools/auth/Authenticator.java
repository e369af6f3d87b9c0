// Checks the credentials a callback handler supplies.
package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

public interface Authenticator {
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}

// Base of the authenticators: wraps the checked callback exceptions and lists principals.
package oracle.dbtools.auth;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Subclasses call callback to have the handler fill their callbacks in place, and wrap turns
 * checked failures into unchecked ones, so authenticate need not declare them.
 */
public abstract class AuthenticatorBase implements Authenticator {

    public AuthenticatorBase() {
    }

    protected Iterable<Principal> principals(final Principal... principals) {
        // Sized to the array and wrapped unmodifiable, so callers cannot change the principals
        // they are given.
        final List<Principal> all = new ArrayList<Principal>(principals.length);
        Collections.addAll(all, principals);
        return Collections.unmodifiableList(all);
    }

    /**
     * Both checked exceptions of callback pass through here, so a subclass that overrides it
     * changes what every callback failure throws.
     */
    protected RuntimeException wrap(final Exception e) {
        return new RuntimeException(e);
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
}

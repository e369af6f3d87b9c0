// Base of the authenticators: wraps the checked callback exceptions and lists principals.
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AuthenticatorBase implements Authenticator {

    public AuthenticatorBase() {
    }

    protected Iterable<Principal> principals(final Principal... principals) {
        final List<Principal> all = new ArrayList<Principal>(principals.length);
        Collections.addAll(all, principals);
        return Collections.unmodifiableList(all);
    }

    protected RuntimeException wrap(final Exception e) {
        return new RuntimeException(e);
    }
}

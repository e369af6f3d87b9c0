// The principal of a request whose user is not authenticated.
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;

public final class AnonymousPrincipal implements Principal, Serializable {

    public static final AnonymousPrincipal ANONYMOUS = new AnonymousPrincipal();

    private AnonymousPrincipal() {
    }

    /** The anonymous user has no name. */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public String toString() {
        return "anonymous";
    }

    private Object readResolve() {
        return ANONYMOUS;
    }

    private static final long serialVersionUID = 1L;
}

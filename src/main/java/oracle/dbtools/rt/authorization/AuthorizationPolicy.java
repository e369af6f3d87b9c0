// Decides what access a principal has to an object.
package oracle.dbtools.rt.authorization;

import java.security.Principal;

public interface AuthorizationPolicy<T> {

    Access authorize(Principal subject, T object);

    enum Access {
        /** No access */
        NONE,
        /** The policy does not know the principal and leaves the decision to others */
        PRINCIPAL_UNKNOWN,
        /** May read */
        READ,
        /** May read and change */
        READ_WRITE;

        public static boolean readAccess(final Access access) {
            return READ == access || READ_WRITE == access;
        }

        public static boolean writeAccess(final Access access) {
            return READ_WRITE == access;
        }
    }
}

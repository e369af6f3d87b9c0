// Creates the principals of an authenticated user: the user first, then one principal per role.
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;

public final class Principals {

    private Principals() {
    }

    /**
     * Index 0 always holds the user and role i sits at index i + 1; with no roles the array has
     * length one. Example: principals("u", "a", "b") gives [User u, Role a, Role b].
     */
    public static Principal[] principals(final String user, final String... roles) {
        final Principal[] principals = new Principal[roles.length + 1];
        principals[0] = user(user);
        for (int i = 0; i < roles.length; ++i) {
            principals[i + 1] = new Role(roles[i]);
        }
        return principals;
    }

    public static Principal user(final String name) {
        return new User(name);
    }

    /**
     * Equality, hash code and text all rest on the name alone; a null name is allowed, hashes to 0
     * and equals only another null-named principal of the same class.
     */
    private abstract static class NamedPrincipal implements Principal, Serializable {

        NamedPrincipal(final String name) {
            this.name = name;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            // Comparing classes rather than using instanceof keeps a User and a Role with the same
            // name unequal.
            if (obj == null || getClass() != obj.getClass()) return false;
            final NamedPrincipal other = (NamedPrincipal)obj;
            return name == null ? other.name == null : name.equals(other.name);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }

        @Override
        public String toString() {
            // Returns null when the name is null.
            return name;
        }

        private final String name;

        /**
         * A fixed serialVersionUID keeps the serialized form readable across builds while the
         * fields stay the same.
         */
        private static final long serialVersionUID = 1L;
    }

    private static final class User extends NamedPrincipal {
        User(final String name) {
            super(name);
        }

        private static final long serialVersionUID = 1L;
    }

    private static final class Role extends NamedPrincipal {
        Role(final String name) {
            super(name);
        }

        private static final long serialVersionUID = 1L;
    }
}

// A user principal that carries the roles it is in.
package oracle.dbtools.auth;

import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.rt.web.HasRoles;

public class RoleBasedPrincipal implements Principal, HasRoles, Serializable {

    public RoleBasedPrincipal(final String name, final String... roles) {
        this.name = name;
        // The LinkedHashSet drops duplicate roles and keeps the first order. For example, roles
        // ("admin", "user", "admin") give [admin, user].
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(roles)));
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        // The exact class must match, so an instance of a subclass never equals this one. Roles
        // are compared as sets, so their order does not matter.
        if (obj == null || getClass() != obj.getClass()) return false;
        final RoleBasedPrincipal other = (RoleBasedPrincipal)obj;
        return name.equals(other.name) && roles.equals(other.roles);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Built from the same name and roles set that equals compares, so equal principals hash
        // alike.
        return 31 * name.hashCode() + roles.hashCode();
    }

    @Override
    public boolean isInRole(final String role) {
        return roles.contains(role);
    }

    @Override
    public String toString() {
        // For example, name "user1" with roles admin and user prints "user1[admin, user]".
        return name + roles;
    }

    private final String name;
    private final Set<String> roles;

    /**
     * A fixed value keeps serialized principals readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 2319283710270384671L;
}

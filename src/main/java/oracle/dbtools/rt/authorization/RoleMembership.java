// Whether a principal is in a role, as a RoleMapper sees it.
package oracle.dbtools.rt.authorization;

public enum RoleMembership {
    MEMBER,
    NOT_MEMBER,
    /** The mapper cannot tell */
    NOT_KNOWN
}

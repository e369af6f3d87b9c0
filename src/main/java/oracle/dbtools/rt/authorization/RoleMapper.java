// Decides whether a principal is in a role (a service; RoleMappers asks them all).
package oracle.dbtools.rt.authorization;

import oracle.dbtools.common.util.CompoundPrincipal;

public interface RoleMapper {
    RoleMembership isPrincipalInRole(CompoundPrincipal principal, String role);
}

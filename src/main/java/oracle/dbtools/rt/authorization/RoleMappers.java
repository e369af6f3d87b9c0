// Asks the RoleMapper services whether a principal is in a role.
package oracle.dbtools.rt.authorization;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;

@Service
public class RoleMappers {

    /**
     * The first mapper, highest priority first, that knows the answer decides; when none does,
     * the principal is not in the role.
     */
    public boolean isPrincipalInRole(final CompoundPrincipal principal, final String role) {
        for (final RoleMapper mapper : ServiceLocator.acquireAll(RoleMapper.class)) {
            final RoleMembership membership = mapper.isPrincipalInRole(principal, role);
            if (RoleMembership.NOT_KNOWN != membership) {
                return RoleMembership.MEMBER == membership;
            }
        }
        return false;
    }
}

/*
 * Decides role membership by adding role-to-role mappings on top of the roles a principal already
 * has. isPrincipalInRole collects role names from the principal's non-infrastructure members and
 * expands them through the current RoleMappings. The mappings sit in an atomic reference: activate
 * replaces them with those read from the configuration folder, and map adds entries by swapping in
 * a new copy.
 */
package oracle.dbtools.rt.authorization;

import java.io.File;
import java.security.Principal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.rt.csv.CommaSeparatedValues;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.HasRoles;

/**
 * A {@link RoleMapper} service.
 * <p>
 * Checks whether a given {@link CompoundPrincipal} has access to a role with
 * respect to additional roles defined in a property file in the configuration
 * folder.
 *
 */
@Service(provides={RoleMapper.class, AdditionalRolesMapper.class})
public class AdditionalRolesMapper implements RoleMapper{

    /**
     * Constructs an instance.
     */
    public AdditionalRolesMapper(){
        
    }

    @Override
    public RoleMembership isPrincipalInRole(final CompoundPrincipal compoundPrincipal, final String role) {
        
        
        // The answer is MEMBER or NOT_KNOWN, never a definite refusal, so a role missing here does
        // not deny access by itself.
        RoleMembership membership = RoleMembership.NOT_KNOWN;
        
        Collection<String> allRoles = toRoles(compoundPrincipal, role);
        final RoleMappings roleMappings = this.roleMappings.get();
        // Expansion follows mappings transitively. For example, if "a" maps to "b" and "b" to "c",
        // a principal holding "a" is a member of "c".
        allRoles = roleMappings.map(allRoles);
        if (allRoles.contains(role)) {
            membership = RoleMembership.MEMBER;
        }
        return membership;
    }

    /**
     * Maps a given role to possible roles.
     *
     * @param from role name
     * @param to roles that the given role maps to
     */
    public void map(final String from, final String ... to){
        // The targets are stored as one comma-joined string, for example "b,c" for map("a", "b",
        // "c"), and split again when the mappings are built.
        final String target = CommaSeparatedValues.string(to);
        RoleMappings roleMappings;
        // Compare-and-set loop: if another thread replaced the mappings between the get and the
        // set, it retries on the newer value so that neither update is lost.
        do {
            roleMappings = this.roleMappings.get();
            if (roleMappings == null) {
                return;
            }
        } while (!this.roleMappings.compareAndSet(roleMappings, roleMappings.add(AssociativeArrays
                    .asArray(from, target))));
    }

    protected void activate(final ServiceProperties properties) throws Exception {
        // A missing file gives empty mappings, and mappings added earlier through map are
        // replaced.
        final File mappings = Files.file(ConfigurationFolder.INSTANCE.getFolder(), ROLE_FILE);
        this.roleMappings.set(new RoleMappings(mappings));
    }

    private Collection<String> toRoles(final Iterable<Principal> principals, final String requiredRole) {
        final Set<String> all = new LinkedHashSet<>();
        
        // Is the user explicitly a member of this?
        final Iterable<Principal> filtered = filtered(principals);
        // The first remaining principal is treated as the user. Its name is not counted as a role;
        // only its own isInRole answer for the required role counts.
        final Principal user = Iterables.first(filtered);
        if (user instanceof HasRoles) {
            final HasRoles moreRoles = (HasRoles)user;
            if (moreRoles.isInRole(requiredRole)) {
                all.add(requiredRole);
            }
        }
        // Each later principal contributes its name as a role, plus the required role if it
        // reports holding it.
        final Iterable<Principal> roles = Iterables.subsequent(filtered);
        for (final Principal principal : roles) {
            final String name = principal.getName();
            if (name != null) {
                all.add(name);
            }
            if (principal instanceof HasRoles) {
                final HasRoles moreRoles = (HasRoles)principal;
                if (moreRoles.isInRole(requiredRole)) {
                    all.add(requiredRole);
                }
            }
        }
        return all;
    }

    private Iterable<Principal> filtered(final Iterable<Principal> principals) {
        // Tenant, JDBC and anonymous principals are dropped before roles are read, so they never
        // count as roles or as the user.
        return Iterables.select(principals, NOT_INFRA_PRINCIPAL);
    }

    // Starts with empty mappings so calls made before activate find an object rather than null.
    private final AtomicReference<RoleMappings> roleMappings = new AtomicReference<>(new RoleMappings(
            AssociativeArrays.<String, String> empty()));
    private static final NotInfrastructurePrincipal NOT_INFRA_PRINCIPAL = new NotInfrastructurePrincipal();

    private static final class NotInfrastructurePrincipal implements Selector<Principal> {

        @Override
        public Boolean apply(final Principal x) {
            // The anonymous principal is matched by identity against the shared constant.
            if (x instanceof TenantPrincipal || x instanceof JDBCPrincipal
                    || x == AnonymousPrincipal.ANONYMOUS) {
                return false;
            }
            return true;
        }

    }

    private static final String ROLE_FILE = "role-mapping.xml";
}

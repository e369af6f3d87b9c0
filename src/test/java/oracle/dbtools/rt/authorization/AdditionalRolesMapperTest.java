/*
 * Checks AdditionalRolesMapper: role mappings through {dept} templates that chain, and which
 * principals in a compound principal count as roles.
 */
package oracle.dbtools.rt.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.Principals;

class AdditionalRolesMapperTest {

  @Test
  void mappingsFollowTemplatesTransitively() {
    AdditionalRolesMapper mapper = new AdditionalRolesMapper();
    // Manager maps to the same department's Staff, and Staff to two plain roles. So Sales.Manager
    // reaches Sales.Staff in one step and Reader in two, while Hr.Staff stays NOT_KNOWN.
    mapper.map("{dept}.Manager", "{dept}.Staff");
    mapper.map("{dept}.Staff", "Staff", "Reader");
    CompoundPrincipal user = CompoundPrincipal.compound(Principals.principals("ann", "Sales.Manager"));
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(user, "Sales.Staff"));
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(user, "Reader"));
    assertEquals(RoleMembership.NOT_KNOWN, mapper.isPrincipalInRole(user, "Hr.Staff"));
  }

  @Test
  void rolesAreThePrincipalsAfterTheUser() {
    AdditionalRolesMapper mapper = new AdditionalRolesMapper();
    // The anonymous principal and the user principal named Admin give no role; only the role
    // principal at index 1 of principals(...) does.
    CompoundPrincipal user = CompoundPrincipal.compound(AnonymousPrincipal.ANONYMOUS,
        Principals.user("Admin"), Principals.principals("x", "Dev")[1]);
    assertEquals(RoleMembership.NOT_KNOWN, mapper.isPrincipalInRole(user, "Admin"));
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(user, "Dev"));
    // A RoleBasedPrincipal on its own is a member of its role.
    CompoundPrincipal container = CompoundPrincipal.compound(new RoleBasedPrincipal("bo", "Admin"));
    assertEquals(RoleMembership.MEMBER, mapper.isPrincipalInRole(container, "Admin"));
  }
}

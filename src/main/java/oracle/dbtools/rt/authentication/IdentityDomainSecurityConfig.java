// A SecurityConfig that also carries the authorization constraint of the hosting environment.
package oracle.dbtools.rt.authentication;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class IdentityDomainSecurityConfig extends SecurityConfig {

    /**
     * Copies the constraint, realm and logon realm out of the base; the base object itself is not
     * kept.
     */
    public IdentityDomainSecurityConfig(final SecurityConfig base, final AuthorizationConstraint constraint) {
        super(base.constraint(), base.realm(), base.logonRealm());
        this.authorizationConstraint = constraint;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two configs are equal only when the inherited settings match and the authorization
        // constraints are equal too.
        return super.equals(obj) && authorizationConstraint.equals(((IdentityDomainSecurityConfig)obj).authorizationConstraint);
    }

    @Override
    public int hashCode() {
        // Combines as parent hash times 31 plus the constraint hash; for example, 7 and 2 give
        // 219.
        return super.hashCode() * 31 + authorizationConstraint.hashCode();
    }

    private final AuthorizationConstraint authorizationConstraint;
}

package oracle.dbtools.rt.authorization;

import java.security.Principal;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * An {@link AuthorizationPolicy} that authorizes access to
 * {@linkplain TenantIdentifier scopes}.
 *
 */
public interface ScopeAuthorizationPolicy extends AuthorizationPolicy<TenantIdentifier> {
	

    /**
     * Checks whether a given {@link TenantIdentifier scope} can be accessed.
     *
     * @param subject
     * @param objectType
     * @return the {@link Access} to the object
     */
    public Access authorize(Principal subject, TenantIdentifier objectType);
}

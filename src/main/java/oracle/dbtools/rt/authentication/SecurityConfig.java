// The security a resource asks for: its transport/authentication constraint, its realm and the realm users sign on to.
package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

public class SecurityConfig {

    public SecurityConfig(final SecurityConstraint constraint, final AuthenticationRealm realm, final LogonRealm logonRealm) {
        this.constraint = constraint;
        this.realm = realm;
        this.logonRealm = logonRealm;
    }

    public SecurityConstraint constraint() {
        return constraint;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final SecurityConfig other = (SecurityConfig)obj;
        return constraint == other.constraint && realm == other.realm && logonRealm == other.logonRealm;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((constraint == null) ? 0 : constraint.hashCode());
        result = prime * result + ((realm == null) ? 0 : realm.hashCode());
        result = prime * result + ((logonRealm == null) ? 0 : logonRealm.hashCode());
        return result;
    }

    public LogonRealm logonRealm() {
        return logonRealm;
    }

    /**
     * The response for a request that failed authentication: a redirect to the sign-on form of the
     * logon realm, or 401 when there is none.
     */
    public WebException notAuthorized(final RequestEntity request, final AuthenticationStatus status) {
        return logonRealm.notAuthorized(request, status);
    }

    public AuthenticationRealm realm() {
        return realm;
    }

    @Override
    public String toString() {
        return "SecurityConfig [constraint=" + constraint + ", realm=" + realm + ", logonRealm=" + logonRealm + "]";
    }

    private final SecurityConstraint constraint;
    private final LogonRealm logonRealm;
    private final AuthenticationRealm realm;
}

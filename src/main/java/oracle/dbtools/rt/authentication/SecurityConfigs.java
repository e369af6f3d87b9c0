// The security configurations shared by many resources.
package oracle.dbtools.rt.authentication;

import oracle.dbtools.rt.web.SecurityConstraint;

public final class SecurityConfigs {

    private SecurityConfigs() {
    }

    /** Public, over any transport */
    public static final SecurityConfig NONE = new SecurityConfig(SecurityConstraint.NONE, AuthenticationRealm.NONE, LogonRealm.NONE);

    /** Public, over HTTPS only */
    public static final SecurityConfig SECURE = new SecurityConfig(SecurityConstraint.SECURE, AuthenticationRealm.NONE, LogonRealm.NONE);

    /** An authenticated RESTful service user, over HTTPS only */
    public static final SecurityConfig SECURE_REST_SERVICE = new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED,
            AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE);
}

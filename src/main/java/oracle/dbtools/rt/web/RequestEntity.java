/*
 * A server-side request: an entity with request paths that also exposes its method, content type,
 * principal, role checks and security-constraint verification.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entity;

/**
 * Server-side abstraction of a request
 * 
 */
public interface RequestEntity extends Entity, RequestPaths {
    void verifySecurityConstraint(SecurityConfig securityConfigs);

    ContentType contentType();

    String method();

    CompoundPrincipal principal();

    boolean isUserInRole(String role);

}

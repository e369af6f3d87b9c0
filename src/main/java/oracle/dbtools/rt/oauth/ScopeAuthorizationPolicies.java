/*
 * Static helpers that work out the OAuth scope a request targets and decide whether a principal
 * may use it. The scope method fills a path header, principal and privilege id callback in one
 * pass, falling back to the OAuthScopeProvider services when no privilege id comes back.
 * authorizeScope then polls the ScopeAuthorizationPolicy services for that scope.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.PrivilegeIdCallback;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public abstract class ScopeAuthorizationPolicies {
	/**
	 * With a private constructor the abstract class cannot be subclassed or instantiated, so only
	 * its static methods are usable.
	 */
	private ScopeAuthorizationPolicies() {
		
	}
	
	/**
	 * The first policy that returns anything other than PRINCIPAL_UNKNOWN decides, in the order
	 * acquireAll yields them.
	 */
	public static boolean authorizeScope(CompoundPrincipal principal, TenantIdentifier scopeId) {
    AuthorizationPolicy.Access access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
    for (ScopeAuthorizationPolicy policy : ServiceLocator.acquireAll(ScopeAuthorizationPolicy.class)) {
      AuthorizationPolicy.Access result = policy.authorize(principal, scopeId);
      if (AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN != result) {
        access = result;
        break;
      } 
    } 
    // If there are no policies, or every one returns PRINCIPAL_UNKNOWN, access stays
    // PRINCIPAL_UNKNOWN and the result is false, just as for NONE.
    return (AuthorizationPolicy.Access.NONE != access && AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN != access);
  }
	
	public static TenantIdentifier scope(CallbackHandler callbackHandler) {
    // The value of the X-APEX-PATH header is the path handed to the scope providers.
    HeaderCallback headerCallback = new HeaderCallback("X-APEX-PATH");
    CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
    PrivilegeIdCallback privilegeIdCallback = new PrivilegeIdCallback();
    callback(callbackHandler, new Callback[] { 
          headerCallback, principalCallback, privilegeIdCallback });
    String path = headerCallback.getValue();
    CompoundPrincipal principal = principalCallback.getPrincipal();
    TenantIdentifier scopeId = privilegeIdCallback.getPrivilegeId();
    // No explicit privilege id: ask each scope provider until one recognizes the path
    if (null == scopeId)
      for (OAuthScopeProvider scopeProvider : ServiceLocator.acquireAll(OAuthScopeProvider.class)) {
        if ((scopeId = scopeProvider.scopeForPath(principal, path)) != null)
          break; 
      }  
    // Null when there is no privilege id and no provider recognizes the path.
    return scopeId;
  }
	
	private static void callback(CallbackHandler callbackHandler, Callback... callbacks) {
		try {
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			throw wrap(e);
		} catch (UnsupportedCallbackException e) {
			throw wrap(e);
		}
	}
	
	/**
	 * Checked callback exceptions become unchecked, with the original kept as the cause.
	 */
	private static RuntimeException wrap(Exception e) {
		return new RuntimeException(e);
	}
}

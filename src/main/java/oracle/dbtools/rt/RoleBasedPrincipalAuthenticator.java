/*
 * Authenticates for the resource templates realm without checking credentials. It obtains the HTTP
 * request through the callback handler, then inspects that request's user principal.
 */
package oracle.dbtools.rt;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;

/**
 * Accepts requests whose user principal is already a {@link RoleBasedPrincipal}.
 */
@Service(priority = Integer.MAX_VALUE)
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class RoleBasedPrincipalAuthenticator extends SessionAuthenticatorBase implements RealmAuthenticator {

    @Override
    public AuthenticationResult verify(final CallbackHandler callbackHandler) {
        
        final HttpServletRequestCallback req = new HttpServletRequestCallback();
        
        // The handler fills in the request callback, so getRequest is valid only after this call.
        callback(callbackHandler,new Callback[]{req});
        final HttpServletRequest request = req.getRequest();
        
        final Principal principal = request.getUserPrincipal();
        // A RoleBasedPrincipal is accepted as it stands, so its roles come from whoever attached
        // it.
        if ( principal instanceof RoleBasedPrincipal) {
            return AuthenticationResult.valid((RoleBasedPrincipal)principal);
        } else {
            // A missing principal, or one of any other type, gives an unknown result rather than a
            // failure.
            return AuthenticationResult.unknown();
        }
        
    }

    
}

// Accepts the user the servlet container has already authenticated for the request.
package oracle.dbtools.auth.container;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rt.web.HasRoles;

/**
 * Has the same authenticate(CallbackHandler) shape as Authenticator but does not implement it. It
 * answers from the container's own login, not from credentials.
 */
public class ContainerSessionVerifiers {

    public ContainerSessionVerifiers(final Log log) {
        this.log = log;
    }

    public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
        // Asks the handler for the servlet request. Its checked failures are rethrown unchecked.
        final HttpServletRequestCallback req = new HttpServletRequestCallback();
        try {
            callbackHandler.handle(new Callback[] {req});
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedCallbackException e) {
            throw new RuntimeException(e);
        }
        final HttpServletRequest request = req.getRequest();
        // A handler that leaves the request unset gives UNKNOWN rather than an exception.
        if (request != null) {
            final Principal user = request.getUserPrincipal();
            // A missing user, or one without a name, is not a rejected credential, so the result
            // is UNKNOWN rather than INVALID.
            if (user != null && user.getName() != null) {
                log.fine("Container authenticated user: " + user.getName());
                // No roles are copied here. ContainerUser keeps the request and asks the container
                // on each role check.
                return AuthenticationResult.valid(new ContainerUser(user.getName(), request));
            }
        }
        return AuthenticationResult.unknown();
    }

    /**
     * The container's user; its roles are the container's roles for the request.
     */
    private static final class ContainerUser implements Principal, HasRoles {

        ContainerUser(final String name, final HttpServletRequest request) {
            this.name = name;
            this.request = request;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isInRole(final String role) {
            // Each call goes to the request, so the answer follows the container's role mapping
            // rather than a fixed set.
            return request.isUserInRole(role);
        }

        @Override
        public String toString() {
            return name;
        }

        private final String name;
        private final HttpServletRequest request;
    }

    private final Log log;
}

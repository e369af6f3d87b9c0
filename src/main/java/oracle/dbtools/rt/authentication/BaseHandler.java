// Answers the callbacks of the authenticators from a request and, where given, a user name and password.
package oracle.dbtools.rt.authentication;

import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * Callbacks it does not know are left unanswered, so that each authenticator can ask for what it
 * needs and get nothing where the request has nothing to give.
 */
public class BaseHandler implements CallbackHandler {

    /**
     * The credentials are null when the request had no usable Basic header; the name and password
     * callbacks are then left empty, and LogonAuthenticatorBase treats that as invalid.
     */
    public BaseHandler(final RequestEntity request, final Pair<String, char[]> credentials) {
        this.request = request;
        this.credentials = credentials;
    }

    @Override
    public void handle(final Callback[] callbacks) {
        // Each callback is matched against the types in the order of this chain, so a callback
        // that implements two of them gets only the first matching answer.
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                if (credentials != null) {
                    ((NameCallback)callback).setName(credentials.first());
                }
            } else if (callback instanceof PasswordCallback) {
                if (credentials != null) {
                    ((PasswordCallback)callback).setPassword(credentials.second());
                }
            } else if (callback instanceof HeaderCallback) {
                final HeaderCallback header = (HeaderCallback)callback;
                final EntityHeader h = request.headers().header(header.getName());
                // A missing header is answered with an explicit null, so the authenticator sees
                // "absent" rather than a stale value.
                header.setValue(h == null ? null : h.value());
            } else if (callback instanceof AllHeadersCallback) {
                ((AllHeadersCallback)callback).setHeaders(headers());
            } else if (callback instanceof CompoundPrincipalCallback) {
                ((CompoundPrincipalCallback)callback).setPrincipal(request.principal());
            } else if (callback instanceof ServletSessionCallback) {
                final ServletSessionCallback session = (ServletSessionCallback)callback;
                // The attribute is looked up in the request's session under the name the callback
                // asks for.
                session.setAttribute(Requests.sessionAttribute(request, session.getName()));
            } else if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback)callback).setRequest(servletRequest());
            }
        }
    }

    /**
     * Gives one entry per value, so a request with two Accept values yields two entries under
     * Accept; a listed name with no header entry is skipped.
     */
    private MultiAssociativeArray<String, String> headers() {
        final MultiAssociativeArrays.Builder<String, String> headers = MultiAssociativeArrays.builder();
        for (final String name : request.headers()) {
            final EntityHeader header = request.headers().header(name);
            if (header != null) {
                for (final String value : header.values()) {
                    headers.add(name, value);
                }
            }
        }
        return headers.build();
    }

    /**
     * The servlet request; when it comes from a trusted proxy that names the user it has
     * authenticated, the request reports that user as its remote user.
     */
    private HttpServletRequest servletRequest() {
        // Both conditions must hold: the proxy header is present and the peer address is in the
        // TrustedProxies list; a proxy header from any other address is ignored and the plain
        // request is returned.
        final HttpServletRequest req = Requests.servletRequest(request);
        final String proxyUser = req.getHeader(TrustedProxies.defaultHeader());
        if (proxyUser != null && TrustedProxies.trustedProxies().contains(req.getRemoteAddr())) {
            return new ProxyAuthenticatedRequest(req, proxyUser);
        }
        return req;
    }

    /**
     * Only the identity methods are overridden; every other call goes to the wrapped request.
     */
    private static final class ProxyAuthenticatedRequest extends HttpServletRequestWrapper {

        ProxyAuthenticatedRequest(final HttpServletRequest request, final String user) {
            super(request);
            this.user = user;
        }

        @Override
        public String getRemoteUser() {
            return user;
        }

        @Override
        public Principal getUserPrincipal() {
            // The principal is built from the user name the proxy header carried, so getRemoteUser
            // and getUserPrincipal agree.
            return Principals.user(user);
        }

        @Override
        public boolean isUserInRole(final String role) {
            // The proxy header names a user but no roles, so every role check fails for such a
            // user.
            return false;
        }

        private final String user;
    }

    /**
     * This may be null; it is tested before each name or password callback is answered.
     */
    private final Pair<String, char[]> credentials;
    private final RequestEntity request;
}

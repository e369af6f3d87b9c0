// The sign-on state kept in the HTTP session: the realm, the path to go to after sign-on, the CSRF token, and the pre-logon state or the signed-on user.
package oracle.dbtools.rt.session;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

public final class SessionState implements Serializable {

    private SessionState(final String startPath, final LogonRealm logonRealm, final Serializable state, final boolean authenticated) {
        this.startPath = startPath;
        this.logonRealm = logonRealm;
        this.state = state;
        this.authenticated = authenticated;
        this.csrfToken = newCsrfToken();
    }

    public boolean authenticated() {
        return authenticated;
    }

    public String csrfToken() {
        return csrfToken;
    }

    public LogonRealm logonRealm() {
        return logonRealm;
    }

    public String startPath() {
        return startPath;
    }

    /**
     * @return the pre-logon state of a session not yet signed on, or the {@link CompoundPrincipal} of the
     *         signed-on user
     */
    public Serializable state() {
        return state;
    }

    @Override
    public String toString() {
        return "SessionState [logonRealm=" + logonRealm + ", startPath=" + startPath + ", authenticated=" + authenticated
                + ", state=" + state + "]";
    }

    public static SessionState authenticatedSession(final String startPath, final LogonRealm realm, final CompoundPrincipal principal) {
        return new SessionState(startPath, realm, principal, true);
    }

    /**
     * Removes the authentication force flag from a path that is to be returned to after sign-on. No
     * resource of this program sets such a flag, so the path comes back as it is.
     */
    public static String removeAuthenticationForceFlag(final String path) {
        return path;
    }

    /**
     * @return the session state of the request, or null if there is none
     */
    public static SessionState session(final RequestEntity request) {
        final Object attribute = Requests.sessionAttribute(request, ATTRIBUTE);
        if (attribute instanceof SessionState) {
            return (SessionState)attribute;
        }
        return null;
    }

    /**
     * @return the start path of the request's session, or null if there is none
     */
    public static String startPath(final RequestEntity request) {
        final SessionState session = session(request);
        return session == null ? null : session.startPath();
    }

    public static SessionState unauthenticatedSession(final String startPath, final LogonRealm realm, final Serializable state) {
        return new SessionState(startPath, realm, state, false);
    }

    private static String newCsrfToken() {
        final byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The HTTP session attribute that holds the session state */
    public static final String ATTRIBUTE = "_com.oracle.al";

    private final boolean authenticated;
    private final String csrfToken;
    private final LogonRealm logonRealm;
    private final String startPath;
    private final Serializable state;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final long serialVersionUID = 3530390845521935962L;
}

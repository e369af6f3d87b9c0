// The result of an authentication attempt: its status, the authenticated principals and the challenge to send back.
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Immutable. The INVALID, PUBLIC and UNKNOWN results are shared instances, and the other factories
 * build a new result on each call. The principals can be iterated but not changed.
 */
public final class AuthenticationResult implements Iterable<Principal> {

    private AuthenticationResult(final AuthenticationStatus status, final Iterable<? extends Principal> principals,
            final AuthenticationChallenge challenge) {
        this.status = status;
        // Copies the principals into a new list, so later changes to the caller's iterable are not
        // seen. A null iterable gives an empty list.
        final List<Principal> all = new ArrayList<Principal>();
        if (principals != null) {
            for (final Principal principal : principals) {
                all.add(principal);
            }
        }
        this.principals = Collections.unmodifiableList(all);
        // A null challenge becomes NO_CHALLENGE, so challenge() never returns null.
        this.challenge = challenge == null ? Challenges.NO_CHALLENGE : challenge;
    }

    public AuthenticationChallenge challenge() {
        return challenge;
    }

    /**
     * Only VALID counts. A PUBLIC_RESOURCE result is not valid, so callers must check it through
     * status().
     */
    public boolean isValid() {
        return AuthenticationStatus.VALID == status;
    }

    @Override
    public Iterator<Principal> iterator() {
        return principals.iterator();
    }

    public AuthenticationStatus status() {
        return status;
    }

    @Override
    public String toString() {
        // The challenge is left out of the text.
        return "AuthenticationResult [status=" + status + ", principals=" + principals + "]";
    }

    /**
     * Returns the shared instance with no challenge. Use invalid(challenge) to send a
     * WWW-Authenticate value.
     */
    public static AuthenticationResult invalid() {
        return INVALID;
    }

    public static AuthenticationResult invalid(final AuthenticationChallenge challenge) {
        return new AuthenticationResult(AuthenticationStatus.INVALID, null, challenge);
    }

    public static AuthenticationResult notAuthorized(final AuthenticationChallenge challenge) {
        return new AuthenticationResult(AuthenticationStatus.NOT_AUTHORIZED, null, challenge);
    }

    public static AuthenticationResult publicResource() {
        return PUBLIC;
    }

    public static AuthenticationResult unknown() {
        return UNKNOWN;
    }

    /**
     * A null iterable gives a VALID result that has no principals.
     */
    public static AuthenticationResult valid(final Iterable<? extends Principal> principals) {
        return new AuthenticationResult(AuthenticationStatus.VALID, principals, null);
    }

    /**
     * The varargs array is copied into a list before it is passed on, so the result does not hold
     * the caller's array.
     */
    public static AuthenticationResult valid(final Principal... principals) {
        final List<Principal> all = new ArrayList<Principal>();
        Collections.addAll(all, principals);
        return valid(all);
    }

    private final AuthenticationChallenge challenge;
    private final List<Principal> principals;
    private final AuthenticationStatus status;

    private static final AuthenticationResult INVALID = new AuthenticationResult(AuthenticationStatus.INVALID, null, null);
    private static final AuthenticationResult PUBLIC = new AuthenticationResult(AuthenticationStatus.PUBLIC_RESOURCE, null, null);
    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(AuthenticationStatus.UNKNOWN, null, null);
}

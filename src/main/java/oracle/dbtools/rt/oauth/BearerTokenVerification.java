/*
 * The outcome of checking a bearer token: its status and the user it was issued to.
 */
package oracle.dbtools.rt.oauth;

/**
 * Immutable pairing of the user a bearer token was issued to and that token's status. The
 * constructor is private, so instances come only from the two static factories below.
 */
public final class BearerTokenVerification {

	private BearerTokenVerification(final String user, final AccessTokenStatus status) {
		this.user = user;
		this.status = status;
	}

	public AccessTokenStatus status() {
		return status;
	}

	public String user() {
		return user;
	}

	@Override
	public String toString() {
		return "BearerTokenVerification [user=" + user + ", status=" + status + "]";
	}

	public static BearerTokenVerification verification(final String userId, final AccessTokenStatus status) {
		return new BearerTokenVerification(userId, status);
	}

	/**
	 * Returns the same shared instance on every call. Its user is null and its status is UNKNOWN,
	 * so callers must not expect a user from it.
	 */
	public static BearerTokenVerification unknown() {
		return UNKNOWN;
	}

	private final AccessTokenStatus status;
	private final String user;

	/**
	 * Built once when the class loads and reused by unknown().
	 */
	private static final BearerTokenVerification UNKNOWN = new BearerTokenVerification(null, AccessTokenStatus.UNKNOWN);
}

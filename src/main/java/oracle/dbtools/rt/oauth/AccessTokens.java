/*
 * Creates and describes OAuth token records. Each record holds an access token string and a
 * refresh token string, both random identifiers, plus a start time and two lifetimes in
 * milliseconds. The three static factories read the configured lifetime through _tokenDuration,
 * then choose which lifetime is zero. The package-private predicates later tell the three kinds
 * apart from exactly that choice: access plus refresh, access only (refresh lifetime zero), or
 * authorization code (access lifetime zero, short refresh lifetime). Expiry instants are computed
 * on demand as start time plus a lifetime, and fields never change after construction.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.PrimitiveTypes;

public class AccessTokens {

	/**
	 * Private, so the static factories are the only way to build one; each passes
	 * System.currentTimeMillis() as startTime, so both expiries are epoch milliseconds.
	 */
	private AccessTokens(final String accessToken, final String refreshToken, final long startTime, final long accessDuration, final long refreshDuration) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.startTime = startTime;
		this.accessDuration = accessDuration;
		this.refreshDuration = refreshDuration;
	}
	
	public long accessDuration() {
		return accessDuration;
	}
	
	/**
	 * For an authorization code accessDuration is 0, so this equals the start time.
	 */
	public long accessExpiry() {
		return startTime + accessDuration;
	}
	
	public String accessToken() {
		return accessToken;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// startTime is never compared, so two records with the same tokens and lifetimes are equal
		// even if issued at different moments; hashCode mixes the same four fields to stay
		// consistent with this.
		final AccessTokens other = (AccessTokens)obj;
		if (accessDuration != other.accessDuration) {
			return false;
		}
		if (accessToken == null) {
			if (other.accessToken != null) {
				return false;
			}
		}
		else if (!accessToken.equals(other.accessToken)) {
			return false;
		}
		if (refreshDuration != other.refreshDuration) {
			return false;
		}
		if (refreshToken == null) {
			if (other.refreshToken != null) {
				return false;
			}
		}
		else if (!refreshToken.equals(other.refreshToken)) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("javadoc")
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit long into an int by XORing its high and low halves, the same scheme
		// Long.hashCode uses.
		result = (prime * result) + (int)(accessDuration ^ (accessDuration >>> 32));
		result = (prime * result) + ((accessToken == null) ? 0 : accessToken.hashCode());
		result = (prime * result) + (int)(refreshDuration ^ (refreshDuration >>> 32));
		result = (prime * result) + ((refreshToken == null) ? 0 : refreshToken.hashCode());
		return result;
	}
	
	public long refreshExpiry() {
		return startTime + refreshDuration;
	}
	
	public String refreshToken() {
		return refreshToken;
	}

	@SuppressWarnings("javadoc")
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("AccessTokens [accessToken=");
		builder.append(accessToken);
		builder.append(", refreshToken=");
		builder.append(refreshToken);
		builder.append(", accessExpiry=");
		builder.append(accessDuration);
		builder.append(", refreshExpiry=");
		builder.append(refreshDuration);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Decided by the lifetime, not by the token string: accessTokenOnly still stores a refresh
	 * token string but with lifetime 0, so this returns false for it.
	 */
	boolean hasRefreshToken() {
		return refreshDuration > 0;
	}
	
	/**
	 * Matches what authorizationCode() builds: zero access lifetime and a positive code lifetime
	 * held in refreshDuration.
	 */
	boolean isAuthorizationCode() {
		return (accessDuration == 0) && (refreshDuration > 0) && (refreshToken != null);
	}
	
	/**
	 * Matches what accessTokenOnly() builds; a pair from accessAndRefreshTokens has both lifetimes
	 * positive and satisfies neither this nor isAuthorizationCode.
	 */
	boolean isIndirectToken() {
		return (accessDuration > 0) && (refreshDuration == 0);
	}
	
	/**
	 * Refresh token duration.
	 * @return refresh token duration, in milliseconds
	 */
	long refreshDuration() {
		return refreshDuration;
	}
	
	/**
	 * Generate a new pair of access and refresh tokens.
	 * @return A new pair of access and refresh tokens representing a 
	 *  		direct authorization with refresh capability
	 */
	public static AccessTokens accessAndRefreshTokens() {
		// With the default lifetime the access token lasts 3,600,000 ms and the refresh token 24
		// times longer, 86,400,000 ms.
		final long now = System.currentTimeMillis();
		final long accessDuration = _tokenDuration();
		final long refreshDuration = _refreshDuration();
		final String accessToken = Identifiers.randomIdentifier();
		final String refreshToken = Identifiers.randomIdentifier();
		return new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
	}
	
	/**
	 * Generate a new access token only
	 * @return A new access token representing an indirect authorization without refresh 
	 */
	public static AccessTokens accessTokenOnly() {
		final long now = System.currentTimeMillis();
		final long accessDuration = _tokenDuration();
		final String accessToken = Identifiers.randomIdentifier();
		final long refreshDuration = 0;
		final String refreshToken = Identifiers.randomIdentifier();
		return new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
	}
	
	/**
	 * Generate a new authorization code
	 * @return A new short-lived authorization code
	 */
	public static AccessTokens authorizationCode() {
		// With the default lifetime the code lasts 3,600,000 / 12 = 300,000 ms (five minutes); the
		// lifetime sits in refreshDuration, so refreshExpiry() is the code's expiry.
		final long now = System.currentTimeMillis();
		final long accessDuration = 0;
		final long refreshDuration = _codeDuration();
		final String accessToken = Identifiers.randomIdentifier();
		final String refreshToken = Identifiers.randomIdentifier();
		return new AccessTokens(accessToken, refreshToken, now, accessDuration, refreshDuration);
	}
	
	private static long _codeDuration() {
		long duration = _tokenDuration();
		// Integer division truncates: a configured lifetime of 1 second gives 1000 / 12 = 83 ms.
		duration /= AUTH_CODE_DIVISOR; // short lived codes
		return duration;
	}
	
	private static long _refreshDuration() {
		long duration = _tokenDuration();
		duration *= REFRESH_TOKEN_MULTIPLIER;
		return duration;
	}

	// configured lifetime is in seconds, result is in milliseconds
	private static long _tokenDuration() {
		// security.oauth.tokenLifetime is read on every call, so a changed setting applies to
		// tokens created afterwards; when it is absent, the default 3600 is passed as text and
		// parsed the same way as a configured value.
		final String accessDurationText = GlobalConfiguration.globalConfiguration().get("security.oauth.tokenLifetime", Long.toString(DEFAULT_TOKEN_DURATION));
		Long accessDuration = PrimitiveTypes.valueOf(accessDurationText, Long.class);		
		// Converts the configured seconds to milliseconds, e.g. 3600 becomes 3,600,000.
		accessDuration *= 1000;
		
		return accessDuration;
	}

	private final long accessDuration;
	private final String accessToken;
	private final long refreshDuration;
	private final String refreshToken;
	private final long startTime;

	private static final long AUTH_CODE_DIVISOR = 12; // indicates short authorization code lifetime
	
	// default token duration, in seconds

	private static final long DEFAULT_TOKEN_DURATION = 60*60; // 1 hour
	
	private static final long REFRESH_TOKEN_MULTIPLIER = 24; // create refresh tokens
}

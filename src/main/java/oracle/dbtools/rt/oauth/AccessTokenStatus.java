/*
 * The state of a bearer token checked against the scope of a protected resource.
 */
package oracle.dbtools.rt.oauth;

public enum AccessTokenStatus {
	/** The token is known, current and approved for the scope */
	VALID,
	/** The token is known but its lifetime has ended */
	EXPIRED,
	/** The token is known but was not approved for the scope */
	INSUFFICENT_AUTHORITY,
	/** The token is not known */
	UNKNOWN
}

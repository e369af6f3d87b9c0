/*
 * The principal of an OAuth client that has authenticated with its client id and secret.
 */
package oracle.dbtools.rt.oauth;

import java.io.Serializable;
import java.security.Principal;

public final class OAuthClientPrincipal implements Principal, Serializable {

	public OAuthClientPrincipal(final String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String getName() {
		return clientId;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof OAuthClientPrincipal && clientId.equals(((OAuthClientPrincipal) obj).clientId);
	}

	@Override
	public int hashCode() {
		return clientId.hashCode();
	}

	@Override
	public String toString() {
		return "OAuthClientPrincipal [" + clientId + "]";
	}

	private final String clientId;

	private static final long serialVersionUID = 1L;
}

/*
 * A callback asking the callback handler for the principal of the request being authenticated.
 */
package oracle.dbtools.rt.oauth;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.CompoundPrincipal;

public class CompoundPrincipalCallback implements Callback {

	public CompoundPrincipalCallback() {
	}

	public CompoundPrincipal getPrincipal() {
		return principal;
	}

	public void setPrincipal(final CompoundPrincipal principal) {
		this.principal = principal;
	}

	private CompoundPrincipal principal;
}

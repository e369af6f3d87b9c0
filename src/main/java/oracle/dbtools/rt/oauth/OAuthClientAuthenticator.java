/*
 * Authenticates an OAuth client from a username, password and request principal that the callback
 * handler supplies, checking them against the Clients service inside a short-lived transaction. A
 * match returns a valid result carrying an OAuthClientPrincipal for the name. A missing value, an
 * absent Clients service, a failure during verification or a mismatch all end in an INVALID_CLIENT
 * OAuth exception, never in an unverified result.
 */
package oracle.dbtools.rt.oauth;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.oauth.client.Clients;

@Service
@Authenticates(AuthenticationRealm.OAUTH_CLIENT)
public class OAuthClientAuthenticator extends AuthenticatorBase implements RealmAuthenticator {
	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		NameCallback nameCallback = new NameCallback("username");
		PasswordCallback passwordCallback = new PasswordCallback("password", false);
		CompoundPrincipalCallback principalCallback = new CompoundPrincipalCallback();
		Callback[] callbacks = { nameCallback, passwordCallback, principalCallback };
		try {
			// All three callbacks are filled in one call, and both checked exceptions are rethrown
			// unchecked through wrap.
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			throw wrap(e);
		} catch (UnsupportedCallbackException e) {
			throw wrap(e);
		}
		
		String name = nameCallback.getName();
		CompoundPrincipal requestPrincipal = principalCallback.getPrincipal();
		char[] pwd = passwordCallback.getPassword();
		
		boolean verified = false;
		// If any of the three values is null, verification is skipped and verified stays false.
		if (null != name && null != requestPrincipal && null != pwd) {
			Clients clients = ServiceLocator.acquire(Clients.class);
			if (null != clients) {
				Transaction txn = null;
				try {
					txn = clients.newTransaction(requestPrincipal);
					verified = clients.verify(txn, requestPrincipal, name, pwd);					
				}
				catch(Throwable t) {
					// Any throwable from opening the transaction or verifying is only logged at
					// finest level, so it counts as a failed check.
					LOG.finest(t);
				}
				finally {
					// This runs even when newTransaction threw, so txn may still be null here.
					Closeables.close(txn);
				}
			}
		}
		
		if (verified) {
			return AuthenticationResult.valid(principals(
					new Principal[] { new OAuthClientPrincipal(name) }));
		}
		
		throw OAuthException.error(OAuthException.Error.INVALID_CLIENT);
	}
	
	private static final Log LOG = Log.get(OAuthClientAuthenticator.class);
}

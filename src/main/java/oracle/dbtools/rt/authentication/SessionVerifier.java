/*
 * Registers the inherited session verifier as the authenticator for the SESSION realm.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.service.model.Service;

@Service
@Authenticates(AuthenticationRealm.SESSION)
public class SessionVerifier extends SessionVerifierBase implements RealmAuthenticator {

}

// An Authenticator service for the realm its @Authenticates annotation names.
package oracle.dbtools.rt.authentication;

import oracle.dbtools.auth.Authenticator;

public interface RealmAuthenticator extends Authenticator {
}

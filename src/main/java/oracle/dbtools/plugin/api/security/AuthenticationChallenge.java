// A challenge sent in the WWW-Authenticate header of a response that asks for authentication.
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.common.locale.LocalePreference;

public interface AuthenticationChallenge {
    /** The header value, with its descriptions in the preferred locale */
    String toString(LocalePreference preference);
}

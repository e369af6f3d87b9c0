// Builds the challenges (WWW-Authenticate values) an authenticator answers with.
package oracle.dbtools.auth.challenges;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

public interface Challenges {

    /** Sends no WWW-Authenticate header */
    AuthenticationChallenge NO_CHALLENGE = ChallengesProvider.NONE;

    Builder builder(String scheme);

    interface Builder {
        Builder error(String code, Translatable description);

        AuthenticationChallenge build();
    }
}

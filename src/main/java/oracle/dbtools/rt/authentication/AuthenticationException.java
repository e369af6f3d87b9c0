// A 401 or 403 response that carries the challenge to send in the WWW-Authenticate header.
package oracle.dbtools.rt.authentication;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.WebException;

/**
 * The status chosen by the caller, UNAUTHORIZED or FORBIDDEN in AuthenticationService.verify,
 * travels with the challenge so that a single exception carries both the response code and what to
 * send back.
 */
public class AuthenticationException extends WebException {

    public AuthenticationException(final HttpStatusCode statusCode, final AuthenticationChallenge challenge) {
        super(statusCode);
        this.challenge = challenge;
    }

    public AuthenticationChallenge challenge() {
        return challenge;
    }

    private final AuthenticationChallenge challenge;

    private static final long serialVersionUID = 6526532160931846553L;
}

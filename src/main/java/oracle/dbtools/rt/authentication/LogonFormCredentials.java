// The user name and password posted by the sign-on form (www/sign-on.html).
package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

class LogonFormCredentials extends BaseHandler {

    LogonFormCredentials(final RequestEntity request) {
        // The form is read in a static helper because Java allows no statement before super(), so
        // the credentials must be built inside the call itself.
        super(request, credentials(request));
    }

    private static Pair<String, char[]> credentials(final RequestEntity request) {
        final FormFields fields = Requests.formFields(request);
        final String username = fields.get(USERNAME);
        final String password = fields.get(PASSWORD);
        // A missing user name becomes "" and a missing password an empty char array, so neither
        // half of the pair is null; only the user name is trimmed, so spaces in a password count.
        return Pair.pair(username == null ? "" : username.trim(), password == null ? new char[0] : password.toCharArray());
    }

    static final String PASSWORD = "password";
    static final String USERNAME = "username";
}

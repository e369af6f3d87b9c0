// The start-up step for security; the security settings are read where they are used, so there is nothing to prepare.
package oracle.dbtools.apex.security;

public final class Security {

    private Security() {
    }

    public static void setup() {
        // ForceSecure, Requests and the authenticators read the security.* settings themselves when they need them.
    }
}

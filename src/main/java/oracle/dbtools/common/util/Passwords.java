// The form in which the configuration files store passwords (after an "@" the caller adds): URL-safe
// Base64 of the UTF-8 text. It is an encoding the file format uses, not a secret.
package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

public final class Passwords {

    private Passwords() {
    }

    /** The stored form of a password. */
    public static String goingOut(String password) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    /** The password of a stored form made by goingOut. */
    public static String comingIn(String stored) {
        return new String(java.util.Base64.getUrlDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
    }
}

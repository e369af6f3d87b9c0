// Random identifiers that cannot be guessed (tokens, session ids).
package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Random;

public final class Identifiers {

    private Identifiers() {
    }

    /** 128 random bits as URL-safe text. */
    public static String randomIdentifier() {
        byte[] bytes = new byte[16];
        RNG.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static Random rng() {
        return RNG;
    }

    private static final SecureRandom RNG = new SecureRandom();
}

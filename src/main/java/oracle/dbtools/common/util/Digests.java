// SHA-256 digests of content, used for entity tags.
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Digests {

    private Digests() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The digest of the text in the default character set. */
    public static byte[] digest(String text) throws IOException {
        return digest(Text.getBytes(text));
    }

    public static byte[] digest(byte[] bytes) {
        return newDigest().digest(bytes);
    }

    /** Digests a sequence of values. */
    public static final class Builder {

        private Builder() {
        }

        /** Adds the text (a null adds nothing but the separator). */
        public Builder digest(CharSequence text) {
            if (text != null) {
                digest.update(Text.getBytes(text));
            }
            digest.update((byte) 0);
            return this;
        }

        /** A view of the stream that adds what is read from it to the digest. */
        public InputStream stream(InputStream in) {
            return new DigestInputStream(in, digest);
        }

        public byte[] build() {
            return digest.digest();
        }

        private final MessageDigest digest = newDigest();
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

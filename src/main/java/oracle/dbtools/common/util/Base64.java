// Base64 text of bytes.
package oracle.dbtools.common.util;

public final class Base64 {

    private Base64() {
    }

    public static String byteArrayToBase64(byte[] bytes) {
        // Standard alphabet with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}

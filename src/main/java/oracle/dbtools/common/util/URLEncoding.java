// Percent-encoding of text in UTF-8: encode escapes every character but letters, digits and "-_.*";
// decode turns %XX sequences back into characters and leaves '+' as it is.
package oracle.dbtools.common.util;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLEncoding {

    private URLEncoding() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * @throws URIs.IllegalURIException when the text holds a malformed %XX sequence
     */
    public static String decode(String text) {
        if (text == null || text.indexOf('%') == -1) {
            return text;
        }
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw URIs.illegalUri(new URISyntaxException(text, String.valueOf(e.getMessage())));
        }
    }
}

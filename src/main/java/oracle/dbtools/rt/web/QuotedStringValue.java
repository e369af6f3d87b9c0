package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Text;

/**
 * HTTP header <em>quoted-string</em> encoded values. Instances of this class
 * represent the decoded form of the value from a header. The instance does not
 * contain the quotes that enclose the value.
 *
 * From <a href="http://tools.ietf.org/html/rfc2616#section-2.2">RFC-2616,
 * Section 2.2</a>:
 *
 * <pre>
 * Many HTTP/1.1 header field values consist of words separated by
 * LWS or special characters. These special characters MUST be in a
 * quoted string to be used within a parameter value (as defined in
 * section 3.6).
 * </pre>
 */
class QuotedStringValue extends CharSequenceMixin implements EncodedValue {
    /**
     * Codec that provides HTTP quoted-string encoding and decoding.
     */
    private static class Codec extends PercentEncoding {
        private Codec() {
            super(Text.defaultCharset(), HttpCharacterClasses.QDTEXT);
        }


        /**
         * Encoder method - allows the base class to handle the encoding of
         * characters that the HTTP rules does not permit but we have to. The quote
         * and backslash characters are handled here.
         *
         * @param encoded  the result of the encoding
         * @param ch the character being encoded (where necessary)
         *
         * @throws IOException
         *             if append fails for some reason
         */
        @Override
        protected void encode(Appendable encoded, byte ch) throws IOException {
            if ('"' == ch) {
                encoded.append('\\');
                encoded.append('"');
            } else if ('\\' == ch) {
                encoded.append("\\\\");
            } else {
                super.encode(encoded, ch);
            }
        }

    }


    /**
     * Returns an instance of the value decoder for quoted-string encoded values.
     *
     * @param text - the value to decode from quoted-string encoding, this should
     *            have the enclosing quotes, and may have escaped quotes and
     *            backslashes
     * @return the decoded form of the value as an instance of this class
     */
    public static QuotedStringValue decode(CharSequence text) {
        return new QuotedStringValue(text);
    }


    /**
     * Quote a string for http quoted string.
     *
     * @param text
     *            the content to quote
     * @return the quoted value
     */
    public static CharSequence encode(CharSequence text) {
        StringBuilder b = new StringBuilder();
        b.append('"');

        try {
            CODEC.encode(b, text);
        } catch(IOException e) {
            e.printStackTrace();
        }
        b.append('"');
        return b.toString();
    }
    private static CharSequence decodeText(CharSequence text) {
        String decoded = text.toString();
        if (decoded.startsWith("\"")) {
            decoded = decoded.substring(1);
        } else { 
			throw new IllegalStateException("Missing opening quotes");
		}
        if (decoded.endsWith("\"")) {
            decoded = decoded.substring(0, decoded.length() - 1);
        } else { 
			throw new IllegalStateException("Missing closing quotes");
		}
        // Unescape backslash-escaped characters, keeping the escaped character itself; the content
        // of a quoted string is not percent-encoded
        decoded = decoded.replaceAll("\\\\([\\s\\S])", "$1");
        return decoded;
    }


    private static CharSequence normalize(CharSequence text) {
        CharSequence decoded = decodeText(text);
        return encode(decoded);
    }


    private QuotedStringValue(CharSequence text) {
        super(normalize(text));
        // Strip the quotes from the string before further processing
        this.content = decodeText(text);
    }

    @Override
    public CharSequence content() {
        return content;
    }

    private final  CharSequence content;

    private static final Codec CODEC = new Codec();
}

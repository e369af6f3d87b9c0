package oracle.dbtools.rt.web;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;

/**
 * HTTP header <em>ext-parameter</em> encoded values. Instances of this class
 * represent the decoded form of the value from a header, in fact just a shim
 * that implements the parsing of <em>ext-parameter</em> values. Instances are
 * immutable.
 *
 * This class is not specifically HTTP oriented - it is just based upon
 * <a href="http://tools.ietf.org/html/rfc5987"> RFC-5987</a> and so could
 * be used in other places.
 *
 * Instances are immutable.
 */
class RFC5987Value extends CharSequenceMixin implements EncodedValue {

    private static final Log LOG = Log.get(RFC5987Value.class);

    private static final char DELIMITER = '\'';


    /**
     * Constructs a new instance.
     * @param text the ext-parameter string.
     */
    private RFC5987Value(CharSequence text) {
        super(text);

        // Default values for all of these states - default charset with no language and no encoded octets
        Charset charset = Text.defaultCharset();
        String language = null;

        String raw = text.toString();
        int first = raw.indexOf(DELIMITER);

        if (-1 != first) {
            int second = raw.indexOf(DELIMITER, first + 1);

            if (-1 != second) {
                charset = Charset.forName(raw.substring(0, first).trim());
                language = raw.substring(first + 1, second).trim();

                if (language.isEmpty()) {
                    language = null;
                }

                raw = raw.substring(second + 1);
            }
        }

        this.codec = new PercentEncoding(charset, HttpCharacterClasses.ATTRIBUTE_CHAR);
        this.language = language;
        this.content = this.codec.decode(raw);
    }


    /**
     * Gets the charset associated with the encoding of this value.
     *
     * @return the charset or the default charset if no charset was
     *         explicitly declared.
     */
    Charset charset() {
        return this.codec.charset();
    }


    @Override
    public CharSequence content() {
        return this.content;
    }


    /**
     * Gets the language associated with the encoding of this value.
     *
     * @return the language or {@code null} if no language was
     *         explicitly declared.
     */
    CharSequence language() {
        return this.language;
    }

    /**
     * Returns an instance of the value decoder for &lt;ext-parameters&gt; encoded values.
     *
     * @param text
     *            the value to decode from &lt;ext-parameters&gt; encoding, i.e this starts
     *            with a charset and may included percent-encoded characters
     * @return the decoded form of the value as an instance of this class
     */
    public static RFC5987Value decode(CharSequence text) {
        return new RFC5987Value(text);
    }

    /**
     * Factory method for the &lt;ext-parameter&gt; encoder.
     * @param content the text to encoder
     * @return the encoded text
     */
    public static CharSequence encode(CharSequence content) {
        return encode(Text.defaultCharset(), content);
    }


    /**
     * Factory method for the &lt;ext-parameter&gt; encoder.
     * @param charset the character encoding that will be used for the text
     * @param content the text to encode
     * @return the encoded text
     */
    public static CharSequence encode(Charset charset, CharSequence content) {
        return encode(charset, null, content);
    }


    /**
     * Factory method for the &lt;ext-parameter&gt; encoder.
     * @param charset the character encoding that will be used for the text
     * @param language a language (may be null)
     * @param content the text to encode
     * @return the encoded text
     */
    public static CharSequence encode(Charset charset, CharSequence language, CharSequence content) {
        PercentEncoding codec = new PercentEncoding(charset, HttpCharacterClasses.ATTRIBUTE_CHAR);
        StringBuilder encoded = new StringBuilder(content.length() << 1);
        encoded.append(charset.name());
        encoded.append(DELIMITER);

        if (!NullOrEmpty.nullOrEmpty(language)) {
            encoded.append(language);
        }

        encoded.append(DELIMITER);

        try {
            codec.encode(encoded, content);
        } catch (IOException e) {
            // Can never happen
            LOG.finest(e);
        }

        return encoded.toString();
    }


    private static boolean isLegal(char ch) {
        return HttpCharacterClasses.ATTRIBUTE_CHAR.matches(ch);
    }


    private final PercentEncoding codec;

    private final CharSequence language;

    private final CharSequence content;
}

// Text and character set helpers; the default character set is UTF-8.
package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.common.base.Splitter;
import com.google.common.html.HtmlEscapers;

public final class Text {

    private Text() {
    }

    /**
     * @return the trimmed, non-empty values of a comma separated list; none for null
     */
    public static String[] commaDelimited(String text) {
        return split(COMMA, text);
    }

    /**
     * @return the values of a list separated by white space; none for null
     */
    public static String[] spaceDelimited(String text) {
        return split(SPACE, text);
    }

    public static String defaultEncoding() {
        return defaultCharset().name();
    }

    public static Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * @return the text with HTML's special characters escaped; null for null
     */
    public static String escapeHtml(String text) {
        return text == null ? null : HtmlEscapers.htmlEscaper().escape(text);
    }

    /**
     * @return the text without the suffix, or the text as it is when it does not end with it
     */
    public static String stripSuffix(String text, String suffix) {
        if (text != null && suffix != null && text.endsWith(suffix)) {
            return text.substring(0, text.length() - suffix.length());
        }
        return text;
    }

    /** The text in the default character set. */
    public static byte[] getBytes(CharSequence text) {
        return text.toString().getBytes(defaultCharset());
    }

    /** Reads the stream in the default character set. */
    public static Reader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, defaultCharset()));
    }

    /**
     * @param parts an element of a header list split at ';': the value, then its parameters
     * @return the weight its q parameter gives it: 1 when it has none, 0 when it is not a number
     */
    public static double quality(String[] parts) {
        double q = 1;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.startsWith("q=")) {
                try {
                    q = Double.parseDouble(p.substring(2));
                } catch (NumberFormatException e) {
                    q = 0;
                }
            }
        }
        return q;
    }

    private static String[] split(Splitter splitter, String text) {
        if (text == null) {
            return new String[0];
        }
        List<String> values = splitter.splitToList(text);
        return values.toArray(new String[values.size()]);
    }

    private static final Splitter COMMA = Splitter.on(',').trimResults().omitEmptyStrings();
    private static final Splitter SPACE = Splitter.onPattern("\\s+").omitEmptyStrings();
}

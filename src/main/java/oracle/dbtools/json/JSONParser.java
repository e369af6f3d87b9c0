// A streaming JSON pull parser: reads a JSON text token by token; malformed text raises IllegalStateException.
package oracle.dbtools.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Each advance call returns one token. frames holds one Frame per open object or array, in nesting
 * order. done marks that a whole top-level value has been read, so any non-whitespace after it is
 * an error. advance returns null once only whitespace remains after that value.
 */
public final class JSONParser extends AbstractIterator<JSONToken> implements Closeable {

    /**
     * @return the tokens of the JSON text; the iterator is Closeable and closes the reader
     */
    public static Iterator<JSONToken> read(Reader json) {
        // The caller closes the returned parser, which closes the reader.
        return new JSONParser(json);
    }

    /**
     * @return the tokens of the UTF-8 JSON text; the iterator is Closeable and closes the stream
     */
    public static Iterator<JSONToken> read(InputStream json) {
        return new JSONParser(new InputStreamReader(json, StandardCharsets.UTF_8));
    }

    private JSONParser(Reader reader) {
        this.reader = reader;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    protected JSONToken advance() {
        int c = skipWhitespace();
        // With no open container, the parser is either before the top-level value or past its end.
        if (frames.isEmpty()) {
            if (done) {
                if (c != -1) {
                    throw error("Unexpected text after the JSON value");
                }
                return null;
            }
            // An empty or whitespace-only text yields no tokens rather than an error.
            if (c == -1) {
                return null;
            }
            return value(c);
        }
        // Text ending inside a container, e.g. "[1, 2", is an error.
        if (c == -1) {
            throw error("Unexpected end of the JSON text");
        }
        Frame frame = frames.peek();
        if (frame.object) {
            switch (frame.state) {
            // FIRST falls through to NEXT unless the object is empty. NEXT rejects '}', so a
            // trailing comma as in {"a":1,} is an error.
            case FIRST:
                if (c == '}') {
                    return end(JSONToken.Type.END_OBJECT);
                }
                // a property name must follow
            case NEXT:
                if (c != '"') {
                    throw error("Expected a property name");
                }
                // string consumes up to the closing quote, and the colon is consumed here too, so
                // the next call starts at the value.
                String name = string();
                if (skipWhitespace() != ':') {
                    throw error("Expected ':' after a property name");
                }
                frame.state = VALUE;
                return new Token(JSONToken.Type.PROPERTY_NAME, name, null);
            case VALUE:
                // AFTER is set before value(c) because value may push a frame for a nested
                // container. When that container ends, this frame is ready for ',' or '}'.
                frame.state = AFTER;
                return value(c);
            default:
                // A comma produces no token; the recursive call returns the next name or element.
                if (c == ',') {
                    frame.state = NEXT;
                    return advance();
                }
                if (c == '}') {
                    return end(JSONToken.Type.END_OBJECT);
                }
                throw error("Expected ',' or '}'");
            }
        }
        switch (frame.state) {
        case FIRST:
            if (c == ']') {
                return end(JSONToken.Type.END_ARRAY);
            }
            frame.state = AFTER;
            return value(c);
        // After a comma, ']' reaches value and fails as an unexpected character, so [1,] is
        // rejected.
        case NEXT:
            frame.state = AFTER;
            return value(c);
        default:
            if (c == ',') {
                frame.state = NEXT;
                return advance();
            }
            if (c == ']') {
                return end(JSONToken.Type.END_ARRAY);
            }
            throw error("Expected ',' or ']'");
        }
    }

    /**
     * Containers push a frame and return their start token. done is set only for a scalar at top
     * level, so a bare "42" is a complete text.
     */
    private JSONToken value(int c) {
        JSONToken token;
        switch (c) {
        case '{':
            frames.push(new Frame(true));
            return new Token(JSONToken.Type.START_OBJECT, null, null);
        case '[':
            frames.push(new Frame(false));
            return new Token(JSONToken.Type.START_ARRAY, null, null);
        case '"':
            token = new Token(JSONToken.Type.STRING_VALUE, string(), null);
            break;
        case 't':
            // The first letter was already read, and literal checks the rest, so "trux" fails at
            // 'x'.
            literal("rue");
            token = new Token(JSONToken.Type.BOOLEAN_VALUE, "true", Boolean.TRUE);
            break;
        case 'f':
            literal("alse");
            token = new Token(JSONToken.Type.BOOLEAN_VALUE, "false", Boolean.FALSE);
            break;
        case 'n':
            literal("ull");
            token = new Token(JSONToken.Type.NULL_VALUE, null, null);
            break;
        default:
            if (c == '-' || (c >= '0' && c <= '9')) {
                token = number(c);
                break;
            }
            throw error("Unexpected character '" + (char) c + "'");
        }
        if (frames.isEmpty()) {
            done = true;
        }
        return token;
    }

    private JSONToken end(JSONToken.Type type) {
        // Closing the outermost container completes the text.
        frames.pop();
        if (frames.isEmpty()) {
            done = true;
        }
        return new Token(type, null, null);
    }

    private void literal(String rest) {
        for (int i = 0; i < rest.length(); i++) {
            if (read() != rest.charAt(i)) {
                throw error("Unexpected literal");
            }
        }
    }

    private JSONToken number(int first) {
        StringBuilder b = new StringBuilder().append((char) first);
        int c = peek();
        // Any run of digits, '.', 'e', 'E', '+' and '-' is taken, and then NUMBER checks it. This
        // rejects "01", "1.", "-", "1e" and "1-2".
        while ((c >= '0' && c <= '9') || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
            b.append((char) read());
            c = peek();
        }
        String text = b.toString();
        if (!NUMBER.matcher(text).matches()) {
            throw error("Malformed number " + text);
        }
        Number value;
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            BigInteger integer = new BigInteger(text);
            // Integers below 64 bits become a Long: 9223372036854775807 is a Long, while
            // 9223372036854775808 stays a BigInteger. Texts with a fraction or exponent, such as
            // "1e2", become a BigDecimal.
            value = integer.bitLength() < 64 ? Long.valueOf(integer.longValue()) : integer;
        } else {
            value = new BigDecimal(text);
        }
        return new Token(JSONToken.Type.NUMERIC_VALUE, text, value);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (;;) {
            int c = read();
            if (c == -1) {
                throw error("Unterminated string");
            }
            if (c == '"') {
                return b.toString();
            }
            // Raw control characters are not allowed inside a string; they must be escaped.
            if (c < 0x20) {
                throw error("Control character in a string");
            }
            if (c != '\\') {
                b.append((char) c);
                continue;
            }
            // End of input after a backslash reads as -1 and falls to "Malformed escape".
            c = read();
            switch (c) {
            case '"':
            case '\\':
            case '/':
                b.append((char) c);
                break;
            case 'b':
                b.append('\b');
                break;
            case 'f':
                b.append('\f');
                break;
            case 'n':
                b.append('\n');
                break;
            case 'r':
                b.append('\r');
                break;
            case 't':
                b.append('\t');
                break;
            case 'u':
                int code = 0;
                for (int i = 0; i < 4; i++) {
                    // Character.digit gives -1 at end of input or for a non-hex character, which
                    // triggers the error. A surrogate pair arrives as two escapes, appended one
                    // after the other.
                    int digit = Character.digit(read(), 16);
                    if (digit < 0) {
                        throw error("Malformed \\u escape");
                    }
                    code = code * 16 + digit;
                }
                b.append((char) code);
                break;
            default:
                throw error("Malformed escape");
            }
        }
    }

    private int skipWhitespace() {
        int c = read();
        // A byte order mark is skipped only as the first character, when offset has just become 1.
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || (c == '\uFEFF' && offset == 1)) {
            c = read();
        }
        return c;
    }

    /**
     * The one-character lookahead lets number stop without consuming the character that follows
     * the number.
     */
    private int peek() {
        if (peeked == NONE) {
            peeked = readChar();
        }
        return peeked;
    }

    private int read() {
        int c = peek();
        peeked = NONE;
        if (c != -1) {
            offset++;
            if (c == '\n') {
                line++;
                column = 0;
            } else {
                column++;
            }
        }
        return c;
    }

    private int readChar() {
        try {
            return reader.read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private IllegalStateException error(String message) {
        return new IllegalStateException(message + " at line " + line + ", column " + column);
    }

    private static final class Frame {
        Frame(boolean object) {
            this.object = object;
        }

        final boolean object;
        /**
         * Objects move FIRST, then VALUE after a name, then AFTER, then NEXT after a comma. Arrays
         * never use VALUE.
         */
        int state = FIRST;
    }

    private static final class Token implements JSONToken {

        Token(Type type, String text, Object value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }

        @Override
        public Type type() {
            return type;
        }

        @Override
        public String propertyName() {
            return type == Type.PROPERTY_NAME ? text : null;
        }

        @Override
        public Boolean booleanValue() {
            return type == Type.BOOLEAN_VALUE ? (Boolean) value : null;
        }

        @Override
        public Number numberValue() {
            return type == Type.NUMERIC_VALUE ? (Number) value : null;
        }

        @Override
        public String stringValue() {
            // For every token except a property name this returns the token's text. That is the
            // string's content, "true" or "false", or the number as written, and null for
            // structural and null tokens.
            return type == Type.PROPERTY_NAME ? null : text;
        }

        @Override
        public String toString() {
            return text == null ? type.toString() : type + " " + text;
        }

        private final Type type;
        private final String text;
        private final Object value;
    }

    private static final int FIRST = 0;
    private static final int NEXT = 1;
    private static final int VALUE = 2;
    private static final int AFTER = 3;
    /**
     * -2 cannot clash with -1, the end of input, or with any character.
     */
    private static final int NONE = -2;
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    private final Reader reader;
    private final Deque<Frame> frames = new ArrayDeque<>();
    private boolean done;
    private int peeked = NONE;
    private int offset;
    private int line = 1;
    private int column;
}

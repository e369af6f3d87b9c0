// Writes JSON text to a Writer one structural mark, name or scalar value at a time.
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import oracle.dbtools.common.util.Timestamps;

public final class JSONFormatter {

    public JSONFormatter(Writer out) {
        this(out, JSONOptions.DEFAULT_JSON_OPTIONS);
    }

    public JSONFormatter(Writer out, JSONOptions options) {
        this.out = out;
        this.options = options;
    }

    public JSONFormatter options(JSONOptions options) {
        this.options = options;
        return this;
    }

    public JSONFormatter startObject() {
        beforeValue();
        write("{");
        // Each open container gets a count starting at zero. separate writes a comma before every
        // member or element except the first.
        counts.push(0);
        return this;
    }

    public JSONFormatter endObject() {
        return end("}");
    }

    public JSONFormatter startArray() {
        beforeValue();
        write("[");
        counts.push(0);
        return this;
    }

    public JSONFormatter endArray() {
        return end("]");
    }

    /**
     * Writes the name of the next member of the current object.
     */
    public JSONFormatter name(String name) {
        // The comma and line break go before the name. named then tells the following value not to
        // add another separator.
        separate();
        write(quote(name));
        write(options.pretty() ? ": " : ":");
        named = true;
        return this;
    }

    /**
     * Writes a scalar: null, a Boolean, a Number, a Date (as an ISO-8601 timestamp), else the text of the value.
     */
    public JSONFormatter value(Object value) {
        beforeValue();
        write(literal(value));
        return this;
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, so new BigDecimal("1E+3") is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and the infinities have no JSON form, so they are written as null. Other values
            // keep their Java text, e.g. 1.5f gives 1.5.
            return Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            return quote(Timestamps.toString(((Date) value).getTime()));
        }
        return quote(value.toString());
    }

    static String quote(String text) {
        StringBuilder b = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                b.append("\\\"");
                break;
            case '\\':
                b.append("\\\\");
                break;
            case '\n':
                b.append("\\n");
                break;
            case '\r':
                b.append("\\r");
                break;
            case '\t':
                b.append("\\t");
                break;
            case '\b':
                b.append("\\b");
                break;
            case '\f':
                b.append("\\f");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
        }
        return b.append('"').toString();
    }

    private JSONFormatter end(String mark) {
        int count = counts.pop();
        // An empty container closes right after its opening mark, as in "{}". Otherwise the count
        // is popped before newLine, so the closing mark is indented to the enclosing depth.
        if (count > 0 && options.pretty()) {
            newLine();
        }
        write(mark);
        return this;
    }

    private void beforeValue() {
        if (named) {
            named = false;
        } else {
            separate();
        }
    }

    private void separate() {
        // At top level there is no count, so nothing is written before the value.
        if (counts.isEmpty()) {
            return;
        }
        int count = counts.pop();
        if (count > 0) {
            write(",");
        }
        counts.push(count + 1);
        if (options.pretty()) {
            newLine();
        }
    }

    private void newLine() {
        StringBuilder b = new StringBuilder("\n");
        // Indentation is two spaces per open container, so an element of an array inside an object
        // gets four spaces.
        for (int i = 0; i < counts.size(); i++) {
            b.append("  ");
        }
        write(b.toString());
    }

    private void write(String text) {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final Writer out;
    private JSONOptions options;
    /**
     * One entry per open object or array, holding how many members or elements it has so far.
     */
    private final Deque<Integer> counts = new ArrayDeque<>();
    /**
     * Set by name and cleared by the next value, so the value that follows a name gets no
     * separator of its own.
     */
    private boolean named;
}

// Builds a JSON object member by member and writes JSON values (maps, iterables, arrays, scalars) as text.
package oracle.dbtools.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JSONBuilder {

    /**
     * @return a builder of an object, to be written with the options
     */
    public static JSONBuilder o(JSONOptions options) {
        return new JSONBuilder(options);
    }

    private JSONBuilder(JSONOptions options) {
        this.options = options;
    }

    /**
     * Sets a member of the object; a later value of the same name replaces an earlier one.
     */
    public JSONBuilder p(String name, Object value) {
        members.put(name, value);
        return this;
    }

    public JSONOptions options() {
        return options;
    }

    /**
     * @return the members of the object, in the order they were first set
     */
    public Map<String, Object> build() {
        return members;
    }

    /**
     * Writes a value to the formatter and flushes it: a Map is an object, an Iterable, Iterator or Object[] an
     * array, a JSONBuilder its object, anything else a scalar.
     */
    public static void render(JSONFormatter formatter, JSONOptions options, Object value) {
        formatter.options(options);
        write(formatter, value);
        formatter.flush();
    }

    /**
     * @return the UTF-8 JSON text of the value
     */
    public static byte[] toByteArray(JSONOptions options, Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        render(new JSONFormatter(out), options, value);
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the compact JSON text of the value
     */
    public static String render(Object value) {
        StringWriter text = new StringWriter();
        render(new JSONFormatter(text), JSONOptions.DEFAULT_JSON_OPTIONS, value);
        return text.toString();
    }

    private static void write(JSONFormatter formatter, Object value) {
        if (value instanceof JSONBuilder) {
            write(formatter, ((JSONBuilder) value).build());
        } else if (value instanceof Map) {
            formatter.startObject();
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                formatter.name(String.valueOf(member.getKey()));
                write(formatter, member.getValue());
            }
            formatter.endObject();
        } else if (value instanceof Iterable) {
            writeArray(formatter, ((Iterable<?>) value).iterator());
        } else if (value instanceof Iterator) {
            writeArray(formatter, (Iterator<?>) value);
        } else if (value instanceof Object[]) {
            formatter.startArray();
            for (Object element : (Object[]) value) {
                write(formatter, element);
            }
            formatter.endArray();
        } else {
            formatter.value(value);
        }
    }

    private static void writeArray(JSONFormatter formatter, Iterator<?> elements) {
        formatter.startArray();
        while (elements.hasNext()) {
            write(formatter, elements.next());
        }
        formatter.endArray();
    }

    private final JSONOptions options;
    private final Map<String, Object> members = new LinkedHashMap<>();
}

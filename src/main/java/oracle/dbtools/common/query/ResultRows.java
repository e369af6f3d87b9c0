// Rows held in memory: built from names and values, or column by column, and the value conversions rows apply.
package oracle.dbtools.common.query;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only static helpers and nested types; the private constructor keeps it from being instantiated.
 */
public final class ResultRows {

    private ResultRows() {
    }

    /** A named value of a row. */
    public static final class ResultColumn {
        ResultColumn(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String name() {
            return name;
        }

        public Object value() {
            return value;
        }

        private final String name;
        private final Object value;
    }

    /** Builds a row from the columns of other rows and from nested lists of rows. */
    public static class RowBuilder {
        public RowBuilder() {
        }

        /** Adds every column of the row. */
        public RowBuilder add(ResultRow row) {
            // Row indexes are 1-based; values are added as they are, and duplicate names are kept,
            // in which case get(String, Class) finds the first.
            for (int i = 1; i <= row.size(); i++) {
                columns.add(column(row.name(i), row.get(i)));
            }
            return this;
        }

        /** Adds a column whose value is a list of rows. */
        public RowBuilder add(String name, Iterator<ResultRow> rows) {
            // The iterator is stored unread, so whoever reads this column consumes it.
            columns.add(column(name, rows));
            return this;
        }

        public ResultRow build() {
            // build may be called again; each row holds the columns added up to that call.
            return row(new ArrayList<>(columns));
        }

        private final List<ResultColumn> columns = new ArrayList<>();
    }

    public static ResultColumn column(String name, Object value) {
        return new ResultColumn(name, value);
    }

    public static ResultRow row(List<ResultColumn> columns) {
        String[] names = new String[columns.size()];
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).name();
            values[i] = columns.get(i).value();
        }
        return new Row(names, values);
    }

    public static ResultRow row(String[] names, Object[] values) {
        if (names.length != values.length) {
            throw new IllegalArgumentException("names and values differ in length");
        }
        // The arrays are cloned so later writes to the caller's arrays do not reach the row; the
        // elements themselves are shared.
        return new Row(names.clone(), values.clone());
    }

    /**
     * Converts a column value to the requested type.
     * @throws IllegalArgumentException when the value cannot be had as that type
     */
    public static <T> T convert(Object value, Class<T> type) {
        // Pass boxed types: a primitive class such as long.class is never an instance match and
        // ends at the final throw for any non-null value.
        return type.cast(convertValue(value, type));
    }

    private static Object convertValue(Object value, Class<?> type) {
        // Null stays null for every type, and a value already of the type is returned unchanged.
        if (value == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        try {
            if (type == String.class) {
                if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    return clob.getSubString(1, (int) clob.length());
                }
                // The reader is read to its end and closed, so it cannot be read again; Rows hands
                // Clob columns out as readers, so this conversion consumes them.
                if (value instanceof Reader) {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    try (Reader reader = (Reader) value) {
                        for (int n; (n = reader.read(buffer)) != -1;) {
                            text.append(buffer, 0, n);
                        }
                    }
                    return text.toString();
                }
                return value.toString();
            }
            if (Number.class.isAssignableFrom(type)) {
                // Non-numbers are parsed from their trimmed text: " 42 " becomes 42, while "abc"
                // throws NumberFormatException, which is rethrown as IllegalArgumentException.
                return number(value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim()), type);
            }
            if (type == Timestamp.class) {
                if (value instanceof OffsetDateTime) {
                    return Timestamp.from(((OffsetDateTime) value).toInstant());
                }
                if (value instanceof ZonedDateTime) {
                    return Timestamp.from(((ZonedDateTime) value).toInstant());
                }
                if (value instanceof LocalDateTime) {
                    // Timestamp.valueOf and Timestamp(long) read the local date-time in the JVM's
                    // default time zone.
                    return Timestamp.valueOf((LocalDateTime) value);
                }
                if (value instanceof Instant) {
                    return Timestamp.from((Instant) value);
                }
                if (value instanceof java.util.Date) {
                    return new Timestamp(((java.util.Date) value).getTime());
                }
                // Text must be in the JDBC timestamp escape form; otherwise Timestamp.valueOf
                // throws IllegalArgumentException itself.
                return Timestamp.valueOf(value.toString());
            }
            if (type == Boolean.class) {
                if (value instanceof Number) {
                    // Uses intValue, so 0.5 gives 0 and false, and 4294967296 also gives 0 and
                    // false.
                    return ((Number) value).intValue() != 0;
                }
                String text = value.toString();
                // Only "Y" or "true" in any case are true, so the string "1" is false even though
                // the number 1 is true.
                return "Y".equalsIgnoreCase(text) || Boolean.parseBoolean(text);
            }
            if (type == Reader.class) {
                if (value instanceof Clob) {
                    return ((Clob) value).getCharacterStream();
                }
                return new StringReader(value.toString());
            }
            // Only a Blob or byte array becomes a stream; any other value falls through to the
            // enum check and then the final throw.
            if (type == InputStream.class) {
                if (value instanceof Blob) {
                    return ((Blob) value).getBinaryStream();
                }
                if (value instanceof byte[]) {
                    return new ByteArrayInputStream((byte[]) value);
                }
            }
            if (type.isEnum()) {
                // Enum.valueOf needs the exact, case-sensitive constant name and throws
                // IllegalArgumentException for any other.
                return enumValue(type, value.toString());
            }
        } catch (SQLException | IOException | NumberFormatException e) {
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName(), e);
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class<Enum>) type, name);
    }

    private static Object number(Number n, Class<?> type) {
        if (type.isInstance(n)) {
            return n;
        }
        // Double and Float go through their decimal text, so 0.1f becomes 0.10000000149011612; NaN
        // or infinity throws NumberFormatException, which the caller's catch wraps.
        BigDecimal d = n instanceof BigDecimal ? (BigDecimal) n
                : n instanceof BigInteger ? new BigDecimal((BigInteger) n)
                : (n instanceof Double || n instanceof Float) ? BigDecimal.valueOf(n.doubleValue())
                : BigDecimal.valueOf(n.longValue());
        if (type == BigInteger.class) {
            // Truncates any fraction: 2.7 becomes 2.
            return d.toBigInteger();
        }
        if (type == BigDecimal.class || type == Number.class) {
            return d;
        }
        if (type == Long.class) {
            // These narrowings truncate the fraction and keep only low-order bits on overflow: 300
            // as Byte gives 44.
            return d.longValue();
        }
        if (type == Integer.class) {
            return d.intValue();
        }
        if (type == Short.class) {
            return d.shortValue();
        }
        if (type == Byte.class) {
            return d.byteValue();
        }
        if (type == Double.class) {
            return d.doubleValue();
        }
        if (type == Float.class) {
            return d.floatValue();
        }
        // Reached for Number subclasses not listed above, such as AtomicInteger.
        throw new IllegalArgumentException("Cannot convert a number to " + type.getName());
    }

    /* A row of names and values in memory. */
    private static final class Row implements ResultRow {
        /**
         * Holds the arrays as given; both row factories hand it fresh arrays.
         */
        Row(String[] names, Object[] values) {
            this.names = names;
            this.values = values;
        }

        @Override
        public int size() {
            return values.length;
        }

        @Override
        public String name(int index) {
            // The index is 1-based, so 0 or anything above size() throws
            // ArrayIndexOutOfBoundsException.
            return names[index - 1];
        }

        @Override
        public Object get(int index) {
            return values[index - 1];
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{");
            for (int i = 0; i < names.length; i++) {
                // Each value prints through its own toString, giving for example {ID=1, NAME=x}.
                b.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
            }
            return b.append('}').toString();
        }

        private final String[] names;
        private final Object[] values;
    }
}

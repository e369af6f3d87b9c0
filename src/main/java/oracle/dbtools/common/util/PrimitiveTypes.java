// Converts text and numbers to the simple value types parameters are bound as.
package oracle.dbtools.common.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;

public final class PrimitiveTypes {

    private PrimitiveTypes() {
    }

    /**
     * @return the value as the type: null for null (and for empty text, unless the type is text);
     *         numbers and booleans are parsed from text
     * @throws NumberFormatException when text is not a number of the type
     * @throws IllegalArgumentException when the value cannot be converted to the type
     */
    public static <T> T valueOf(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        // A null or Object type, or a value already of the type, is returned as it is: an Integer
        // asked for as Number is not converted.
        if (type == null || type == Object.class || type.isInstance(value)) {
            @SuppressWarnings("unchecked")
            T same = (T) value;
            return same;
        }
        if (type == String.class || type == CharSequence.class) {
            // Any value becomes text by toString; empty text stays empty here, since the
            // empty-to-null rule below applies only to other types.
            return type.cast(value.toString());
        }
        if (value instanceof CharSequence) {
            // Text is trimmed first, so " 42 " as Integer gives 42 and blank text gives null.
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            return type.cast(fromText(text, type));
        }
        if (value instanceof Number) {
            // Only the wrapper classes are matched in fromText and fromNumber, so a primitive type
            // such as int.class ends in IllegalArgumentException.
            return type.cast(fromNumber((Number) value, type));
        }
        if (type == Timestamp.class && value instanceof java.util.Date) {
            // The Date's milliseconds carry over unchanged into the Timestamp.
            return type.cast(new Timestamp(((java.util.Date) value).getTime()));
        }
        throw new IllegalArgumentException("Cannot convert a " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object fromText(String text, Class<?> type) {
        if (type == Boolean.class) {
            // Any text is accepted: "true" in any case gives true and everything else false, with
            // no exception.
            return Boolean.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Short.class) {
            return Short.valueOf(text);
        }
        if (type == Byte.class) {
            return Byte.valueOf(text);
        }
        if (type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == Float.class) {
            return Float.valueOf(text);
        }
        if (type == BigInteger.class) {
            return new BigInteger(text);
        }
        if (type == BigDecimal.class || type == Number.class) {
            // Number as the target parses to BigDecimal, keeping every digit: "1.50" stays 1.50.
            return new BigDecimal(text);
        }
        if (type == Timestamp.class) {
            return new Timestamp(Timestamps.valueOf(text));
        }
        throw new IllegalArgumentException("Cannot convert text to " + type.getName());
    }

    private static Object fromNumber(Number n, Class<?> type) {
        if (type == Number.class) {
            return n;
        }
        if (type == Integer.class) {
            // Narrowing truncates and wraps without error: a Double 2.9 gives 2, and a Long
            // 3000000000 gives -1294967296.
            return n.intValue();
        }
        if (type == Long.class) {
            return n.longValue();
        }
        if (type == Short.class) {
            return n.shortValue();
        }
        if (type == Byte.class) {
            return n.byteValue();
        }
        if (type == Double.class) {
            return n.doubleValue();
        }
        if (type == Float.class) {
            return n.floatValue();
        }
        if (type == BigInteger.class) {
            // A BigDecimal loses its fraction; other numbers pass through longValue, so a Double
            // 2.9 gives 2.
            return n instanceof BigDecimal ? ((BigDecimal) n).toBigInteger() : BigInteger.valueOf(n.longValue());
        }
        if (type == BigDecimal.class) {
            // Going through toString keeps the number as printed: a Double 0.1 gives BigDecimal
            // 0.1, not the long binary expansion new BigDecimal(double) would give.
            return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
        }
        if (type == Boolean.class) {
            // True when the integer part is nonzero, so 1 gives true and 0.5 gives false.
            return n.intValue() != 0;
        }
        if (type == Timestamp.class) {
            // The number is taken as milliseconds since the epoch.
            return new Timestamp(n.longValue());
        }
        throw new IllegalArgumentException("Cannot convert a number to " + type.getName());
    }
}

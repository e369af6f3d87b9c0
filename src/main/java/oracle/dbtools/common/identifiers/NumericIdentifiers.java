// Entity and tenant ids are numbers held as BigInteger: normalising, parsing and printing them.
package oracle.dbtools.common.identifiers;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class NumericIdentifiers {

    private NumericIdentifiers() {
    }

    /** The type every numeric identifier is held as. */
    public static final Class<BigInteger> NUMERIC_IDENTIFIER_TYPE = BigInteger.class;

    /** @return the number as a BigInteger (null for null) */
    public static Number identifier(Number value) {
        if (value == null || value instanceof BigInteger) {
            return value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toBigIntegerExact();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(value.doubleValue()).toBigIntegerExact();
        }
        return BigInteger.valueOf(value.longValue());
    }

    /**
     * @return the identifier written in the text
     * @throws NumberFormatException when the text is not a whole number
     */
    public static Number valueOf(String text) {
        return new BigInteger(text.trim());
    }

    /** @return the identifier as text */
    public static String string(Number id) {
        return identifier(id).toString();
    }
}

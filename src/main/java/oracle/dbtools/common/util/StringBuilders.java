// StringBuilder helpers.
package oracle.dbtools.common.util;

public final class StringBuilders {

    private StringBuilders() {
    }

    /** Empties the builder. */
    public static void reset(StringBuilder b) {
        b.setLength(0);
    }
}

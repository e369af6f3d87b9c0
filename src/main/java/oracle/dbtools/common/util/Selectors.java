// Common selectors.
package oracle.dbtools.common.util;

import java.util.Objects;

public final class Selectors {

    private Selectors() {
    }

    /** Selects values equal to the given one. */
    public static <T> Selector<T> eq(final T value) {
        return new Selector<T>() {
            @Override
            public Boolean apply(T other) {
                return Objects.equals(value, other);
            }
        };
    }

    /** Selects text equal to the given text, ignoring case. */
    public static Selector<String> equalsIgnoreCase(final String text) {
        return new Selector<String>() {
            @Override
            public Boolean apply(String other) {
                return text == null ? other == null : text.equalsIgnoreCase(other);
            }
        };
    }
}

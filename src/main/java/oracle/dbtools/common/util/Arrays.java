// Small array helpers.
package oracle.dbtools.common.util;

import java.util.Objects;

public final class Arrays {

    private Arrays() {
    }

    /**
     * @return whether the array (which may be null) holds an element equal to the given one
     */
    public static <T> boolean contains(T element, T[] array) {
        if (array != null) {
            for (T t : array) {
                if (Objects.equals(element, t)) {
                    return true;
                }
            }
        }
        return false;
    }
}

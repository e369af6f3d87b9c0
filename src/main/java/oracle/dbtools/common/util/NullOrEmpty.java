// Tests whether a value is null or holds nothing.
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

public final class NullOrEmpty {

    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean nullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean nullOrEmpty(Iterable<?> items) {
        if (items == null) {
            return true;
        }
        // Collections and MaybeEmpty report emptiness themselves; only other iterables have an
        // iterator made, to check for a first item.
        if (items instanceof Collection) {
            return ((Collection<?>) items).isEmpty();
        }
        if (items instanceof MaybeEmpty) {
            return ((MaybeEmpty) items).isEmpty();
        }
        return !items.iterator().hasNext();
    }

    public static boolean nullOrEmpty(AssociativeArray<?, ?> array) {
        // The cast routes to the Iterable overload, so an array that is a Collection or MaybeEmpty
        // answers for itself.
        return nullOrEmpty((Iterable<?>) array);
    }

    public static boolean nullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}

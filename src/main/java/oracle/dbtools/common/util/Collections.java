// Small collection helpers.
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Collections {

    private Collections() {
    }

    /** A modifiable copy of the set, in the same order. */
    public static <T> Set<T> clone(Set<T> set) {
        return new LinkedHashSet<T>(set);
    }

    /** Removes each of the items from the collection. */
    public static <T> void removeAll(Collection<T> collection, Iterator<? extends T> items) {
        while (items.hasNext()) {
            collection.remove(items.next());
        }
    }
}

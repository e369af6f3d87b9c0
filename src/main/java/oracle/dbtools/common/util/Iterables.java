// Helpers for Iterable.
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import com.google.common.base.Joiner;

public final class Iterables {

    private Iterables() {
    }

    @SafeVarargs
    public static <T> Iterable<T> iterable(T... items) {
        if (items == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(java.util.Arrays.asList(items));
    }

    public static <T> Iterable<T> empty() {
        return Collections.emptyList();
    }

    /**
     * @return the first item, or null when there is none
     */
    public static <T> T first(Iterable<T> items) {
        return com.google.common.collect.Iterables.getFirst(items, null);
    }

    /**
     * @return all items but the first
     */
    public static <T> Iterable<T> subsequent(Iterable<T> items) {
        return com.google.common.collect.Iterables.skip(items, 1);
    }

    public static int size(Iterable<?> items) {
        return com.google.common.collect.Iterables.size(items);
    }

    /**
     * @return the text of each item (null items as "null"), separated by the separator
     */
    public static String join(Iterable<?> items, String separator) {
        return Joiner.on(separator).useForNull("null").join(items);
    }

    /**
     * @return a lazy view applying the transform to each item
     */
    public static <A, B> Iterable<B> transform(final Iterable<A> items, final Transform<? super A, ? extends B> transform) {
        return new Iterable<B>() {
            @Override
            public Iterator<B> iterator() {
                return Iterators.transform(items.iterator(), transform);
            }
        };
    }

    /**
     * @return a lazy view of the items the selector selects
     */
    public static <T> Iterable<T> select(Iterable<T> items, final Selector<? super T> selector) {
        return com.google.common.collect.Iterables.filter(items, item -> Boolean.TRUE.equals(selector.apply(item)));
    }

    /**
     * @return whether the selector selects any item
     */
    public static <T> boolean contains(Iterable<T> items, Selector<? super T> selector) {
        for (T item : items) {
            if (Boolean.TRUE.equals(selector.apply(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the items of the first, then those of the second
     */
    public static <T> Iterable<T> merge(Iterable<T> first, Iterable<T> second) {
        return com.google.common.collect.Iterables.concat(first, second);
    }

    public static <T> void add(Collection<? super T> collection, Iterable<? extends T> items) {
        add(collection, items, false);
    }

    /**
     * Adds the items to the collection, leaving out null items when skipNulls is true.
     */
    public static <T> void add(Collection<? super T> collection, Iterable<? extends T> items, boolean skipNulls) {
        if (items != null) {
            Iterators.add(collection, items.iterator(), skipNulls);
        }
    }
}

// Helpers for Iterator.
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public final class Iterators {

    private Iterators() {
    }

    /** The text of a value (null stays null). */
    public static final Transform<Object, String> AS_STRING = new Transform<Object, String>() {
        @Override
        public String apply(Object value) {
            // Delegates to toString, so an Integer 42 gives "42", while a null stays null instead
            // of becoming the text "null" as String.valueOf would make it.
            return value == null ? null : value.toString();
        }
    };

    /**
     * @return a lazy iterator applying the transform to each item; closing it closes the source
     */
    public static <A, B> Iterator<B> transform(final Iterator<A> items, final Transform<? super A, ? extends B> transform) {
        // The transform runs inside next(), once for each item pulled, so items that are never
        // read are never transformed, and reading twice needs a fresh source iterator.
        return new TransformIterator<A, B>(items, transform);
    }

    @SafeVarargs
    public static <T> Iterator<T> iterator(T... items) {
        return Iterables.iterable(items).iterator();
    }

    public static <T> void add(Collection<? super T> collection, Iterator<? extends T> items) {
        // Passes skipNulls as false, so null items from the iterator are added as they come.
        add(collection, items, false);
    }

    /**
     * Adds the items to the collection, leaving out null items when skipNulls is true.
     */
    public static <T> void add(Collection<? super T> collection, Iterator<? extends T> items, boolean skipNulls) {
        // A null iterator adds nothing and is not an error, leaving the collection unchanged; a
        // null collection fails at the first add.
        if (items == null) {
            return;
        }
        while (items.hasNext()) {
            T item = items.next();
            // Example: items [a, null, b] add [a, null, b] when skipNulls is false and [a, b] when
            // it is true.
            if (item != null || !skipNulls) {
                collection.add(item);
            }
        }
    }

    public static <T> Enumeration<T> enumeration(Iterator<T> items) {
        // The enumeration reads through to the same iterator, so taking elements from it advances
        // items as well.
        return com.google.common.collect.Iterators.asEnumeration(items);
    }

    /**
     * @return an iterator over the same items that closes the resource (with Closeables) when it
     *         is closed or runs out
     */
    public static <T> Iterator<T> alsoClose(Iterator<T> items, Object resource) {
        // The resource is released at most once, whether by close() or by running out; see
        // AlsoClose.
        return new AlsoClose<T>(items, resource);
    }

    /**
     * hasNext and remove go straight to the source; only next applies the transform, to the
     * source's next item.
     */
    private static final class TransformIterator<A, B> implements Iterator<B>, Closeable {

        TransformIterator(Iterator<A> items, Transform<? super A, ? extends B> transform) {
            this.items = items;
            this.transform = transform;
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public B next() {
            return transform.apply(items.next());
        }

        @Override
        public void remove() {
            // Removes the source item last returned, so removal acts on whatever the source
            // iterates, not on transformed values.
            items.remove();
        }

        @Override
        public void close() {
            // Only the source iterator is handed to Closeables; the transform itself holds nothing
            // to close.
            Closeables.close(items);
        }

        private final Iterator<A> items;
        private final Transform<? super A, ? extends B> transform;
    }

    private static final class AlsoClose<T> implements Iterator<T>, Closeable {

        AlsoClose(Iterator<T> items, Object resource) {
            this.items = items;
            this.resource = resource;
        }

        @Override
        public boolean hasNext() {
            // Running out triggers close, so a loop that reaches the end releases the resource
            // without an explicit close; a loop that stops early must call close itself.
            boolean more = items.hasNext();
            if (!more) {
                close();
            }
            return more;
        }

        @Override
        public T next() {
            return items.next();
        }

        @Override
        public void close() {
            // The flag makes close idempotent: hasNext may be called again after the end and a
            // caller may still close explicitly, yet Closeables sees the items and resource only
            // once.
            if (!closed) {
                closed = true;
                Closeables.close(items, resource);
            }
        }

        private final Iterator<T> items;
        private final Object resource;
        /**
         * Set on the first close and never reset, so a closed wrapper stays closed.
         */
        private boolean closed;
    }
}

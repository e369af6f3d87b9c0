// Builds, merges and prints entities and their headers; header names are matched without regard to case.
package oracle.dbtools.rt.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;

public final class Entities {

    /**
     * Each call returns a new, empty builder.
     */
    public static EntityHeadersBuilder headers() {
        return new EntityHeadersBuilder();
    }

    /** Headers from name/value pairs; a pair whose value is null is left out. */
    public static EntityHeaders headers(CharSequence... nameValuePairs) {
        EntityHeadersBuilder b = headers();
        // Steps two at a time; the test i + 1 < length drops a trailing name that has no value.
        // Example: ("A", "1", "B", null, "C") gives only A: 1, since B has a null value and C has
        // none.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            if (nameValuePairs[i + 1] != null) {
                // A name given twice keeps only its last value, because the builder replaces
                // same-named headers.
                b.header(nameValuePairs[i], nameValuePairs[i + 1]);
            }
        }
        return b.build();
    }

    /**
     * Unlike the builder, repeated names are combined: the values of a later header with the same
     * name in any case are appended to the first one's list, which keeps the first spelling and
     * position. Null values are kept here.
     */
    public static EntityHeaders headers(Iterator<EntityHeader> headers) {
        HeaderMap map = new HeaderMap();
        while (headers.hasNext()) {
            EntityHeader header = headers.next();
            // Values are copied into a new list, so a later addAll grows this list and not the
            // header's own values.
            List<String> values = new ArrayList<>();
            for (String value : header.values()) {
                values.add(value);
            }
            List<String> existing = map.get(header.name());
            if (existing != null) {
                existing.addAll(values);
            } else {
                map.put(header.name(), values);
            }
        }
        return new Headers(map);
    }

    public static EntityHeader header(String name, String value) {
        // The single value sits in an immutable one-element list.
        return new Header(name, Collections.singletonList(value));
    }

    /** An entity with the body (which may be null) and headers; closing it closes the body. */
    public static Entity entity(final InputStream body, final EntityHeaders headers) {
        return new Entity() {
            @Override
            public InputStream body() {
                return body;
            }

            @Override
            public EntityHeaders headers() {
                return headers;
            }

            @Override
            public void close() {
                Closeables.close(body);
            }

            @Override
            public String toString() {
                // The text shows the headers only, never the body.
                return Entities.toString(headers);
            }
        };
    }

    /** The entity with the headers added, each replacing a header of the same name. */
    public static Entity merge(final Entity entity, EntityHeaders headers) {
        // Merged once here rather than on each headers() call, so the result is fixed when merge
        // is called.
        final EntityHeaders merged = merge(entity.headers(), headers);
        return new Entity() {
            @Override
            public InputStream body() throws IOException {
                return entity.body();
            }

            @Override
            public EntityHeaders headers() {
                return merged;
            }

            @Override
            public void close() throws IOException {
                // Closing the merged view closes the wrapped entity, which owns the body.
                entity.close();
            }

            @Override
            public String toString() {
                return Entities.toString(merged);
            }
        };
    }

    /** The first headers with the second added, each replacing a header of the same name. */
    public static EntityHeaders merge(EntityHeaders first, EntityHeaders second) {
        // Example: first holds Content-Type: a and X: 1, second holds content-type: b; the result
        // is Content-Type: b, X: 1, because HeaderMap.put keeps the existing entry's spelling and
        // position and swaps only its values.
        return headers().headers(first).headers(second).build();
    }

    /** The headers without the named ones. */
    public static EntityHeaders suppress(EntityHeaders headers, String... names) {
        EntityHeadersBuilder b = headers().headers(headers);
        for (String name : names) {
            // A null value list becomes an empty list, and the builder removes any name with no
            // values; a name that is not present is left alone.
            b.header(name, (Iterable<String>) null);
        }
        return b.build();
    }

    /** The entity, which on close also closes the dependents. */
    public static Entity alsoClose(final Entity entity, final Object... dependents) {
        return new Entity() {
            @Override
            public InputStream body() throws IOException {
                return entity.body();
            }

            @Override
            public EntityHeaders headers() {
                return entity.headers();
            }

            @Override
            public void close() {
                // The entity is closed first, then the dependents.
                Closeables.close(entity);
                Closeables.close(dependents);
            }

            @Override
            public String toString() {
                return entity.toString();
            }
        };
    }

    /** "Name: value1, value2". */
    public static String string(EntityHeader header) {
        // A header with no values prints as "Name: " with nothing after it.
        StringBuilder b = new StringBuilder(header.name()).append(": ");
        String sep = "";
        for (String value : header.values()) {
            b.append(sep).append(value);
            sep = ", ";
        }
        return b.toString();
    }

    /** One "Name: values" line per header. */
    public static String toString(EntityHeaders headers) {
        StringBuilder b = new StringBuilder();
        // Lines follow the order of the header names and each ends in a newline, so no headers
        // give an empty string.
        for (String name : headers) {
            EntityHeader header = headers.header(name);
            if (header != null) {
                b.append(string(header)).append('\n');
            }
        }
        return b.toString();
    }

    private Entities() {
    }

    /** Header name to values, in insertion order, keyed without regard to case. */
    static final class HeaderMap {
        List<String> get(String name) {
            // Lookup goes through the lowercased key, so any spelling of the name finds the entry.
            Map.Entry<String, List<String>> e = entries.get(key(name));
            return e == null ? null : e.getValue();
        }

        void put(String name, List<String> values) {
            String key = key(name);
            // An existing entry keeps its key spelling and position, and only its values change.
            // Example: put("Accept", …) then put("ACCEPT", …) still names the header "Accept".
            if (entries.containsKey(key)) {
                entries.get(key).setValue(values);
            } else {
                entries.put(key, new java.util.AbstractMap.SimpleEntry<>(name, values));
            }
        }

        void remove(String name) {
            entries.remove(key(name));
        }

        private static String key(String name) {
            // Locale.ROOT keeps lowercasing independent of the default locale, so keys match the
            // same way everywhere.
            return name.toLowerCase(Locale.ROOT);
        }

        /**
         * The outer key is the lowercased name and the entry key the name as first given;
         * LinkedHashMap keeps insertion order.
         */
        final Map<String, Map.Entry<String, List<String>>> entries = new LinkedHashMap<>();
    }

    static final class Headers implements EntityHeaders {
        Headers(HeaderMap map) {
            for (Map.Entry<String, List<String>> e : map.entries.values()) {
                // Values are copied and wrapped as unmodifiable, so later changes to the builder's
                // map do not reach built headers.
                List<String> values = Collections.unmodifiableList(new ArrayList<>(e.getValue()));
                headers.put(e.getKey().toLowerCase(Locale.ROOT), new Header(e.getKey(), values));
            }
        }

        @Override
        public EntityHeader header(CharSequence name) {
            // A null name gives null.
            return name == null ? null : headers.get(name.toString().toLowerCase(Locale.ROOT));
        }

        @Override
        public Iterator<String> iterator() {
            // Names are copied into a new list in their original spelling, so removing through the
            // iterator cannot change the headers.
            List<String> names = new ArrayList<>();
            for (Header h : headers.values()) {
                names.add(h.name());
            }
            return names.iterator();
        }

        @Override
        public int compareTo(EntityHeaders o) {
            // Headers compare by their printed text, so both the order of the headers and the
            // spelling of their names affect the result.
            return Entities.toString(this).compareTo(Entities.toString(o));
        }

        @Override
        public String toString() {
            return Entities.toString(this);
        }

        private final Map<String, Header> headers = new LinkedHashMap<>();
    }

    private static final class Header extends EntityHeaderBase {
        Header(String name, List<String> values) {
            super(name);
            this.values = values;
        }

        @Override
        public Iterable<String> values() {
            // Returns the list held, which is unmodifiable when built by Headers and a one-element
            // immutable list from header(String, String).
            return values;
        }

        private final List<String> values;
    }
}

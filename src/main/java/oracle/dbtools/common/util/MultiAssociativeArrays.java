// Builds MultiAssociativeArrays. Keys are looked up by their text: an exact match first, else one that
// differs only in case (so header names match however they are written).
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MultiAssociativeArrays {

    private MultiAssociativeArrays() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<K, V>();
    }

    public static final class Builder<K, V> {

        private Builder() {
        }

        /** Adds a value to the values of the key. */
        public Builder<K, V> add(K key, V value) {
            // Values gather per key in the order added and duplicates are kept, so add(k, v) twice
            // gives [v, v].
            values.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
            return this;
        }

        /** A snapshot of the keys and values added so far. */
        public MultiAssociativeArray<K, V> build() {
            // Both the map and each list are copied, and the lists wrapped unmodifiable, so later
            // add() calls on the builder do not reach arrays already built and callers cannot
            // change the values.
            Map<K, List<V>> copy = new LinkedHashMap<>();
            for (Map.Entry<K, List<V>> e : values.entrySet()) {
                copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<V>(e.getValue())));
            }
            return new Array<K, V>(copy);
        }

        private final Map<K, List<V>> values = new LinkedHashMap<>();
    }

    private static final class Array<K, V> implements MultiAssociativeArray<K, V> {

        Array(Map<K, List<V>> values) {
            this.values = values;
        }

        @Override
        public Iterable<V> values(Object key) {
            List<V> found = find(key);
            // An absent key yields an empty list rather than null, so callers can loop over the
            // result without a check.
            return found == null ? Collections.<V>emptyList() : found;
        }

        @Override
        public V get(Object key) {
            List<V> found = find(key);
            // The first value added for the key is the one returned.
            return found == null || found.isEmpty() ? null : found.get(0);
        }

        @Override
        public Iterator<K> iterator() {
            // Keys come in the order they were first added; the unmodifiable view keeps callers
            // from removing keys through the iterator.
            return Collections.unmodifiableSet(values.keySet()).iterator();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        private List<V> find(Object key) {
            if (key == null) {
                // A null key is looked up directly and only matches a stored null key; stored null
                // keys are skipped by the text scan below.
                return values.get(null);
            }
            // Both keys are compared by their toString text; an exact match anywhere wins, else
            // the first key differing only in case. Example: with keys "Accept" then "ACCEPT",
            // find("ACCEPT") returns the ACCEPT values and find("accept") returns the Accept
            // values.
            String text = key.toString();
            List<V> ignoringCase = null;
            for (Map.Entry<K, List<V>> e : values.entrySet()) {
                if (e.getKey() != null) {
                    String name = e.getKey().toString();
                    if (name.equals(text)) {
                        return e.getValue();
                    }
                    if (ignoringCase == null && name.equalsIgnoreCase(text)) {
                        ignoringCase = e.getValue();
                    }
                }
            }
            return ignoringCase;
        }

        private final Map<K, List<V>> values;
    }
}

// Factories for AssociativeArray.
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AssociativeArrays {

    private AssociativeArrays() {
    }

    /** A view of the map. */
    public static <K, V> AssociativeArray<K, V> fromMap(Map<K, V> map) {
        return new MapArray<K, V>(Collections.unmodifiableMap(map));
    }

    public static <K, V> AssociativeArray<K, V> empty() {
        return fromMap(Collections.<K, V>emptyMap());
    }

    /** An array holding one key and its value. */
    public static <K, V> AssociativeArray<K, V> asArray(K key, V value) {
        return fromMap(Collections.singletonMap(key, value));
    }

    /**
     * @return the keys and values of both arrays; where both hold a key the first array's value wins
     */
    public static <K, V> AssociativeArray<K, V> merge(AssociativeArray<K, V> first, AssociativeArray<K, V> second) {
        Map<K, V> merged = new LinkedHashMap<K, V>();
        for (K key : second) {
            merged.put(key, second.get(key));
        }
        for (K key : first) {
            merged.put(key, first.get(key));
        }
        return fromMap(merged);
    }

    /*
     * Raw return type on purpose: callers assign builder().add(..).build() to typed arrays
     * without a type witness.
     */
    @SuppressWarnings("rawtypes")
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder<K, V> {

        private Builder() {
        }

        /** Adds the key, replacing any value it had. */
        public Builder<K, V> add(K key, V value) {
            values.put(key, value);
            return this;
        }

        public V get(K key) {
            return values.get(key);
        }

        /** A snapshot of the keys and values added so far; the builder stays usable. */
        public AssociativeArray<K, V> build() {
            return fromMap(new LinkedHashMap<K, V>(values));
        }

        private final Map<K, V> values = new LinkedHashMap<K, V>();
    }

    private static final class MapArray<K, V> implements AssociativeArray<K, V> {

        MapArray(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public V get(K key) {
            return map.get(key);
        }

        @Override
        public Iterator<K> iterator() {
            return map.keySet().iterator();
        }

        @Override
        public String toString() {
            return map.toString();
        }

        private final Map<K, V> map;
    }
}

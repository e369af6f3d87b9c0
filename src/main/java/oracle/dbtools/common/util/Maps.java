// Helpers for building maps; keys keep the order they were added in.
package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    /**
     * @param keyValuePairs keys and their values, alternately
     */
    public static Map<String, String> toMap(String... keyValuePairs) {
        // An odd count fails before anything is built: toMap("a", "1", "b") throws rather than
        // dropping "b".
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            // A repeated key keeps its first position with the last value: ("a", "1", "b", "2",
            // "a", "3") gives {a=3, b=2}.
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("rawtypes")
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder<K, V> {

        private Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            map.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            // Returns a copy, so adding to the builder afterwards leaves maps already built
            // unchanged.
            return new LinkedHashMap<K, V>(map);
        }

        private final Map<K, V> map = new LinkedHashMap<>();
    }
}

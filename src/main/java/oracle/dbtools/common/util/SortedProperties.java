// Properties that are stored (and listed) in key order; putting a null value removes the key.
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SortedProperties extends java.util.Properties {

    public SortedProperties() {
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        if (value == null) {
            // Hashtable, which Properties extends, refuses null values, so a null value removes
            // the key instead and returns its old value.
            return remove(key);
        }
        return super.put(key, value);
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // Enumerates the sorted keySet, so anything walking keys() sees the keys in order.
        return Collections.enumeration(keySet());
    }

    @Override
    public Set<Object> keySet() {
        // Keys sort by their text, so two keys with equal text, such as Integer 1 and String "1",
        // collapse to one in the result; the set is a snapshot that later changes do not reach.
        Set<Object> sorted = new TreeSet<>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        sorted.addAll(super.keySet());
        return Collections.unmodifiableSet(sorted);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Rebuilt on each call as a copy sorted by key text, so later changes to the properties
        // are not seen and the returned set cannot change them.
        Map<Object, Object> sorted = new TreeMap<>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        for (Map.Entry<Object, Object> e : super.entrySet()) {
            sorted.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableSet(sorted.entrySet());
    }

    private static final long serialVersionUID = 1L;
}

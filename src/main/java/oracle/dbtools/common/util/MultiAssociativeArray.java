// A read-only map from keys to one or more values, iterated by key.
package oracle.dbtools.common.util;

public interface MultiAssociativeArray<K, V> extends Iterable<K> {

    /**
     * @return the values of the key, none when it is absent
     */
    Iterable<V> values(Object key);

    /**
     * @return the first value of the key, or null
     */
    V get(Object key);
}

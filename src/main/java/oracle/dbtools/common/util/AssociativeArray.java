// A read-only map from keys to values, iterated by key.
package oracle.dbtools.common.util;

public interface AssociativeArray<K, V> extends Iterable<K> {

    /**
     * @return the value of the key, or null
     */
    V get(K key);
}

// A predicate: whether a value is selected.
package oracle.dbtools.common.util;

public interface Selector<T> extends Transform<T, Boolean> {
    @Override
    Boolean apply(T value);
}

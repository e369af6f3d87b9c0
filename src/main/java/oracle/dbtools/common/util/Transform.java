// A function from one value to another.
package oracle.dbtools.common.util;

public interface Transform<A, B> {
    B apply(A value);
}

// Something that may hold nothing.
package oracle.dbtools.common.util;

public interface MaybeEmpty {
    boolean isEmpty();
}

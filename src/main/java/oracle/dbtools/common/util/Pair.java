// An immutable pair of values.
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.util.Objects;

public final class Pair<A, B> implements Serializable {

    /**
     * The only way to make a Pair, as the constructor is private; either part may be null.
     */
    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof ignores type arguments, so pairs are equal when both parts are equal by
        // Objects.equals, nulls included: pair(null, 1) equals pair(null, 1).
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts equals compares, so equal pairs hash alike.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    private final A first;
    private final B second;
    private static final long serialVersionUID = 1L;
}

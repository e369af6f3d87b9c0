// Base for iterators that compute their items one at a time: advance() returns the next item, or null
// at the end.
package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractIterator<T> implements Iterator<T> {

    protected AbstractIterator() {
    }

    /**
     * @return the next item, or null when there are no more
     */
    protected abstract T advance();

    @Override
    public boolean hasNext() {
        if (!ended && next == null) {
            next = advance();
            ended = next == null;
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = next;
        next = null;
        return item;
    }

    private T next;
    private boolean ended;
}

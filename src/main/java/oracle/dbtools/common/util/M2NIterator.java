// Base for iterators that turn M source items into N items: process() takes each source item and
// add()s any number of items; finished() is called once when the source runs out.
package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class M2NIterator<S, T> implements Iterator<T> {

    protected M2NIterator(Iterator<S> src) {
        this.src = src;
    }

    protected abstract void process(S item);

    /** Called once when the source has no more items; may add() final items. */
    protected void finished() {
    }

    /** Queues an item to be returned. */
    protected void add(T item) {
        pending.addLast(new Object[] {item});
    }

    @Override
    public boolean hasNext() {
        while (pending.isEmpty()) {
            if (src.hasNext()) {
                process(src.next());
            } else {
                if (!finished) {
                    finished = true;
                    finished();
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (T) pending.removeFirst()[0];
    }

    private final Iterator<S> src;
    private final Deque<Object[]> pending = new ArrayDeque<>();
    private boolean finished;
}

// An EntityHeader whose values come from values(); name, first value, iteration and matching are done here.
package oracle.dbtools.rt.entity;

import java.util.Iterator;

public abstract class EntityHeaderBase implements EntityHeader {

    protected EntityHeaderBase(String name) {
        this.name = name;
    }

    @Override
    public abstract Iterable<String> values();

    @Override
    public String name() {
        return name;
    }

    @Override
    public String value() {
        // Gives the first value, or null when there are none; each call goes through iterator()
        // and so asks values() afresh.
        Iterator<String> values = iterator();
        return values.hasNext() ? values.next() : null;
    }

    @Override
    public Iterator<String> iterator() {
        // Iteration delegates to values(), so a subclass supplies only the values.
        return values().iterator();
    }

    @Override
    public boolean matches(CharSequence other) {
        // null never matches, and case is ignored, so "content-type" matches a header named
        // "Content-Type".
        return other != null && name.equalsIgnoreCase(other.toString());
    }

    @Override
    public String toString() {
        return Entities.string(this);
    }

    private final String name;
}

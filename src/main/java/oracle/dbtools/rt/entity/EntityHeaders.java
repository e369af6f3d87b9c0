// The headers of an Entity: iterates the header names; lookups ignore case.
package oracle.dbtools.rt.entity;

public interface EntityHeaders extends Iterable<String>, Comparable<EntityHeaders> {
    /** The header of that name (any case), or null if there is none. */
    EntityHeader header(CharSequence name);
}

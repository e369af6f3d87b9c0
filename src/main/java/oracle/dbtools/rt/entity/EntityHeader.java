// One named header of an Entity; iterates its values.
package oracle.dbtools.rt.entity;

public interface EntityHeader extends Iterable<String> {
    String name();

    /** The first value. */
    String value();

    Iterable<String> values();

    /** True if the header has this name, ignoring case. */
    boolean matches(CharSequence name);
}

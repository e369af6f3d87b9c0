// Collects headers for an EntityHeaders; setting a header again replaces it, null values are left out.
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityHeadersBuilder {

    EntityHeadersBuilder() {
    }

    /**
     * Null values are dropped; a null array, or one holding only nulls, leaves the list empty, and
     * the header is then removed. Example: header("X", "a", null, "b") sets X to [a, b].
     */
    public EntityHeadersBuilder header(CharSequence name, CharSequence... values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (CharSequence value : values) {
                if (value != null) {
                    list.add(value.toString());
                }
            }
        }
        return put(name, list);
    }

    /**
     * The same null and empty rules as the array form; suppress passes a null list here to delete
     * a header.
     */
    public EntityHeadersBuilder header(CharSequence name, Iterable<String> values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return put(name, list);
    }

    /** Adds (replacing same-named ones) every header of the given headers. */
    public EntityHeadersBuilder headers(EntityHeaders headers) {
        // Names follow the given headers' order, and each replaces any same-named header already
        // collected while keeping that header's earlier spelling and position.
        for (String name : headers) {
            EntityHeader header = headers.header(name);
            if (header != null) {
                header(header.name(), header.values());
            }
        }
        return this;
    }

    public EntityHeaders build() {
        // Headers copies every value list, so the builder may be changed or built again without
        // altering headers already built.
        return new Entities.Headers(headers);
    }

    private EntityHeadersBuilder put(CharSequence name, List<String> values) {
        // An empty list deletes the header rather than storing one with no values, which is how
        // null values and suppress remove names.
        if (values.isEmpty()) {
            headers.remove(name.toString());
        } else {
            headers.put(name.toString(), values);
        }
        return this;
    }

    private final Entities.HeaderMap headers = new Entities.HeaderMap();
}

// How JSON text is written: compact, or pretty printed when the Accept header's "pretty" parameter asks for it.
package oracle.dbtools.json;

import oracle.dbtools.common.util.AssociativeArray;

public final class JSONOptions {

    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions(false);

    /**
     * @param parameters the parameters of the media type a client accepts; "pretty" (bare or "true") asks for
     *        indented output
     */
    public static JSONOptions configure(AssociativeArray<CharSequence, CharSequence> parameters) {
        if (parameters != null) {
            for (CharSequence name : parameters) {
                if (PRETTY.equalsIgnoreCase(name.toString())) {
                    CharSequence value = parameters.get(name);
                    if (value == null || value.length() == 0 || "true".equalsIgnoreCase(value.toString())) {
                        return PRETTY_JSON_OPTIONS;
                    }
                }
            }
        }
        return DEFAULT_JSON_OPTIONS;
    }

    private JSONOptions(boolean pretty) {
        this.pretty = pretty;
    }

    /**
     * @return true to put each member and element on a line of its own, indented by its depth
     */
    public boolean pretty() {
        return pretty;
    }

    private static final String PRETTY = "pretty";
    private static final JSONOptions PRETTY_JSON_OPTIONS = new JSONOptions(true);

    private final boolean pretty;
}

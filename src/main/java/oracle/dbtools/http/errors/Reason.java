// Why a request failed: the target it concerns and a message in the client's language.
package oracle.dbtools.http.errors;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

public final class Reason {

    public static Reason reason(String target, Translatable message) {
        return new Reason(target, message);
    }

    public String target() {
        return target;
    }

    public Translatable message() {
        return message;
    }

    /** The message in the best of the preferred locales, or null if there is none. */
    public String toString(Iterable<Locale> preferences) {
        return message == null ? null : message.toString(preferences);
    }

    @Override
    public String toString() {
        return target + ": " + toString(java.util.Collections.singletonList(Locale.getDefault()));
    }

    private Reason(String target, Translatable message) {
        this.target = target;
        this.message = message;
    }

    private final String target;
    private final Translatable message;
}

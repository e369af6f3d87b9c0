// Why a request failed: the target it concerns (a field, a header, "uri"...) and a message in the client's language.
package oracle.dbtools.rt.web;

import java.util.Collections;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

public final class Reason {

    public static Reason reason(String target, Translatable reason) {
        return new Reason(target, reason);
    }

    public String target() {
        return target;
    }

    public Translatable reason() {
        return reason;
    }

    /** The message in the best of the preferred locales, or null if there is none. */
    public String toString(Iterable<Locale> preferences) {
        return reason == null ? null : reason.toString(preferences);
    }

    @Override
    public String toString() {
        return toString(Collections.singletonList(Locale.getDefault()));
    }

    private Reason(String target, Translatable reason) {
        this.target = target;
        this.reason = reason;
    }

    private final String target;
    private final Translatable reason;
}

// The locales a client prefers, best first (from its Accept-Language header).
package oracle.dbtools.common.locale;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class LocalePreference implements Iterable<Locale> {

    LocalePreference(List<Locale> locales) {
        // Wraps the given list without copying it, so callers cannot change it through this
        // object, but later changes to the passed list still show here.
        this.locales = Collections.unmodifiableList(locales);
    }

    @Override
    public Iterator<Locale> iterator() {
        // Its remove throws UnsupportedOperationException.
        return locales.iterator();
    }

    @Override
    public String toString() {
        return locales.toString();
    }

    private final List<Locale> locales;
}

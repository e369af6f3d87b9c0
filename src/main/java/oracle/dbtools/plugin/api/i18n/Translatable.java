// Text that can be rendered in the best of a list of preferred locales.
package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

public interface Translatable {
    String toString(Iterable<Locale> preferences);
}

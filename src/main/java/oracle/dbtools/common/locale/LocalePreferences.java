// Derives the locale preference of a servlet request.
package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public enum LocalePreferences {
    INSTANCE;

    /** The request's Accept-Language locales in order of preference (the server's default if it sent none). */
    public LocalePreference preference(HttpServletRequest request) {
        List<Locale> locales = new ArrayList<>();
        Enumeration<Locale> e = request.getLocales();
        while (e != null && e.hasMoreElements()) {
            locales.add(e.nextElement());
        }
        return new LocalePreference(locales);
    }
}

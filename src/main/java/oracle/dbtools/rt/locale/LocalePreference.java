// The locales a client prefers (its Accept-Language header, best first), and the locale-specific variant of a
// static-content folder: for a folder ".../www/" and a preferred locale de_CH, ".../www_de_CH/" or else ".../www_de/"
// if one exists, else the folder itself.
package oracle.dbtools.rt.locale;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.RequestEntity;

public final class LocalePreference implements Iterable<Locale> {

    /**
     * Holds only the JVM's default locale as read when this class loads; returned when the request
     * or its Accept-Language header is absent or no range survives the filter below.
     */
    public static final LocalePreference DEFAULT = new LocalePreference(Collections.singletonList(Locale.getDefault()));

    public static LocalePreference preference(RequestEntity request) {
        EntityHeader header = request == null ? null : request.headers().header("Accept-Language");
        if (header == null) {
            return DEFAULT;
        }
        // Insertion order is header order, and putIfAbsent keeps the first quality seen when a tag
        // repeats, so "de;q=0.2, de;q=0.9" ranks de at 0.2.
        Map<Locale, Double> ranked = new LinkedHashMap<>();
        for (String value : header.values()) {
            for (String range : value.split(",")) {
                String[] parts = range.trim().split(";");
                String tag = parts[0].trim();
                double q = Text.quality(parts);
                // Ranges with an empty tag, the wildcard or a quality of zero or less are dropped.
                if (!tag.isEmpty() && !tag.equals("*") && q > 0) {
                    ranked.putIfAbsent(Locale.forLanguageTag(tag), q);
                }
            }
        }
        if (ranked.isEmpty()) {
            return DEFAULT;
        }
        List<Map.Entry<Locale, Double>> entries = new ArrayList<>(ranked.entrySet());
        // Highest quality first; List.sort is stable, so for "fr;q=0.5,de-CH;q=0.9,en;q=0.9" the
        // order is de_CH, en, fr.
        entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        List<Locale> locales = new ArrayList<>();
        for (Map.Entry<Locale, Double> e : entries) {
            locales.add(e.getKey());
        }
        return new LocalePreference(locales);
    }

    /** Forgets which locale-specific folders exist. */
    public static void reset() {
        // Clears the cache of folder probes shared by every instance, so the next choose call
        // probes the store again.
        VARIANTS.clear();
    }

    /** The variant of the folder for the most preferred locale that has one, else the folder. */
    public URI choose(URI root) {
        String text = root.toString();
        // For "/app/www/" the stem is "/app/www", giving candidates "/app/www_de_CH/" then
        // "/app/www_de/" for de_CH.
        String stem = text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
        for (Locale locale : locales) {
            List<String> suffixes = new ArrayList<>();
            if (!locale.getCountry().isEmpty()) {
                suffixes.add(locale.getLanguage() + '_' + locale.getCountry());
            }
            suffixes.add(locale.getLanguage());
            for (String suffix : suffixes) {
                // A locale with no language, as an ill-formed tag can yield, gives an empty
                // suffix; it is skipped rather than probing "/app/www_/".
                if (suffix.isEmpty()) {
                    continue;
                }
                String candidate = stem + '_' + suffix + '/';
                Boolean exists = VARIANTS.get(candidate);
                // Both found and missing folders are cached until reset, so a folder added later
                // is not seen until then.
                if (exists == null) {
                    exists = URIs.exists(URI.create(candidate));
                    VARIANTS.put(candidate, exists);
                }
                if (exists) {
                    return URI.create(candidate);
                }
            }
        }
        // No locale had a variant: the folder is returned as passed, trailing slash included.
        return root;
    }

    @Override
    public Iterator<Locale> iterator() {
        return locales.iterator();
    }

    @Override
    public String toString() {
        return locales.toString();
    }

    private LocalePreference(List<Locale> locales) {
        this.locales = Collections.unmodifiableList(locales);
    }

    private final List<Locale> locales;

    private static final Map<String, Boolean> VARIANTS = new ConcurrentHashMap<>();
}

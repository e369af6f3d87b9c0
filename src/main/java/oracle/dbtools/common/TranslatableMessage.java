// A message found by key in a resource bundle, with default text and MessageFormat arguments.
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

public class TranslatableMessage implements Translatable {

    /**
     * @param bundle      the class whose name is the base name of the resource bundle
     * @param key         the key of the message in the bundle
     * @param defaultText the text used when the bundle lacks the key
     * @param args        the MessageFormat arguments
     */
    public TranslatableMessage(Class<?> bundle, String key, String defaultText, Object... args) {
        this.bundle = bundle;
        this.key = key;
        this.defaultText = defaultText;
        this.args = args == null ? new Object[0] : args;
    }

    /** A message that is the same text in every locale. */
    public TranslatableMessage(String literalText) {
        this(null, null, literalText);
    }

    @Override
    public String toString(Iterable<Locale> preferences) {
        Locale locale = null;
        ResourceBundle chosen = null;
        if (bundle != null) {
            for (Locale preference : preferences) {
                ResourceBundle candidate = bundle(preference);
                if (candidate != null && candidate.getLocale().getLanguage().equals(preference.getLanguage())) {
                    chosen = candidate;
                    locale = preference;
                    break;
                }
            }
            if (chosen == null) {
                chosen = bundle(Locale.ROOT);
            }
        }
        String pattern = defaultText;
        if (chosen != null && chosen.containsKey(key)) {
            pattern = chosen.getString(key);
        }
        if (pattern == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
    }

    @Override
    public String toString() {
        return toString(Collections.singletonList(Locale.getDefault()));
    }

    private ResourceBundle bundle(Locale locale) {
        try {
            return ResourceBundle.getBundle(bundle.getName(), locale, bundle.getClassLoader(),
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private final Class<?> bundle;
    private final String key;
    private final String defaultText;
    private final Object[] args;
}

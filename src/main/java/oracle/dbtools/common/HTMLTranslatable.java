// Translatable text wrapped in fixed HTML before and after it; the text itself is HTML-escaped.
package oracle.dbtools.common;

import java.util.Locale;

import com.google.common.html.HtmlEscapers;

import oracle.dbtools.plugin.api.i18n.Translatable;

public class HTMLTranslatable implements Translatable {

    /**
     * Starts with an empty prefix and suffix and no text. Unset parts stay that way in the built
     * object.
     */
    public static Builder builder() {
        return new Builder("", null, "");
    }

    private HTMLTranslatable(String prefix, Translatable text, String suffix) {
        this.prefix = prefix;
        this.text = text;
        this.suffix = suffix;
    }

    @Override
    public String toString(Iterable<Locale> preferences) {
        // Only the translated text is escaped. The prefix and suffix are inserted as they are, so
        // they must be well-formed HTML. For example, prefix <p>, text a<b and suffix </p> give
        // <p>a&lt;b</p>. Null text gives just the prefix and suffix.
        String body = text == null ? "" : HtmlEscapers.htmlEscaper().escape(text.toString(preferences));
        return prefix + body + suffix;
    }

    @Override
    public String toString() {
        // Renders for the JVM's default locale.
        return toString(java.util.Collections.singletonList(Locale.getDefault()));
    }

    /** Immutable: each step returns a new builder, so a shared builder can be reused. */
    public static final class Builder {
        private Builder(String prefix, Translatable text, String suffix) {
            this.prefix = prefix;
            this.text = text;
            this.suffix = suffix;
        }

        /**
         * Returns a new builder, so the builder it was called on is left unchanged.
         */
        public Builder prefix(String html) {
            return new Builder(html, text, suffix);
        }

        public Builder text(Translatable text) {
            return new Builder(prefix, text, suffix);
        }

        public Builder suffix(String html) {
            return new Builder(prefix, text, html);
        }

        /**
         * Each build returns a new object from the same parts, so one builder can build many equal
         * instances.
         */
        public HTMLTranslatable build() {
            return new HTMLTranslatable(prefix, text, suffix);
        }

        private final String prefix;
        private final Translatable text;
        private final String suffix;
    }

    private final String prefix;
    private final Translatable text;
    private final String suffix;
}

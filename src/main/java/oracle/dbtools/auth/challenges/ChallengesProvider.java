// The Challenges implementation: a scheme followed by its auth-params, e.g. Bearer error="invalid_token".
package oracle.dbtools.auth.challenges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The auth-params given to the constructor are stored once. Every challenge built holds this same
 * list, which only the constructor fills.
 */
public class ChallengesProvider implements Challenges {

    /**
     * @param parameters auth-params (e.g. {@code realm="rest"}) added to every challenge built
     */
    public ChallengesProvider(final Iterable<?> parameters) {
        // Each parameter is used through its toString, so it must already be a complete auth-param
        // such as realm="rest".
        for (final Object parameter : parameters) {
            this.parameters.add(parameter.toString());
        }
    }

    @Override
    public Builder builder(final String scheme) {
        // A new builder on each call keeps one caller's error code from leaking into another's
        // challenge.
        return new ChallengeBuilder(scheme);
    }

    private final class ChallengeBuilder implements Builder {

        ChallengeBuilder(final String scheme) {
            this.scheme = scheme;
        }

        @Override
        public AuthenticationChallenge build() {
            // Captures the current error and description, so a later error() call on the builder
            // does not change a challenge already built.
            return new Challenge(scheme, parameters, error, description);
        }

        @Override
        public Builder error(final String code, final Translatable description) {
            // A second call replaces the earlier code and description.
            this.error = code;
            this.description = description;
            return this;
        }

        private Translatable description;
        private String error;
        private final String scheme;
    }

    private static final class Challenge implements AuthenticationChallenge {

        Challenge(final String scheme, final List<String> parameters, final String error, final Translatable description) {
            this.scheme = scheme;
            this.parameters = parameters;
            this.error = error;
            this.description = description;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            // The description is ignored, so two challenges that differ only in description text
            // are equal.
            if (!(obj instanceof Challenge)) return false;
            final Challenge other = (Challenge)obj;
            return scheme.equals(other.scheme) && parameters.equals(other.parameters)
                    && (error == null ? other.error == null : error.equals(other.error));
        }

        @Override
        public int hashCode() {
            // Leaves out the parameters, but it still agrees with equals, because equal challenges
            // have equal scheme and error.
            return scheme.hashCode() * 31 + (error == null ? 0 : error.hashCode());
        }

        @Override
        public String toString() {
            // Translates the description for the JVM's default locale.
            return toString(Collections.singletonList(Locale.getDefault()));
        }

        @Override
        public String toString(final LocalePreference preference) {
            // Uses the client's locale preference to translate error_description.
            return toString((Iterable<Locale>)preference);
        }

        private String toString(final Iterable<Locale> locales) {
            // Works on a copy, so adding the error params never changes the list shared with the
            // provider.
            final List<String> params = new ArrayList<String>(parameters);
            if (error != null) {
                params.add("error=" + quoted(error));
                // A description is written only together with an error code. Without a code it is
                // dropped.
                if (description != null) {
                    params.add("error_description=" + quoted(description.toString(locales)));
                }
            }
            // For example, scheme Bearer, the parameter realm="rest" and the error invalid_token
            // give: Bearer realm="rest", error="invalid_token". With no params, only the scheme is
            // written.
            final StringBuilder b = new StringBuilder(scheme);
            for (int i = 0; i < params.size(); ++i) {
                b.append(i == 0 ? " " : ", ");
                b.append(params.get(i));
            }
            return b.toString();
        }

        private static String quoted(final String text) {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled. For example, a"b\c becomes "a\"b\\c".
            return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }

        private final Translatable description;
        private final String error;
        private final List<String> parameters;
        private final String scheme;
    }

    /**
     * The empty scheme and the lack of params and error make it render as an empty string.
     */
    static final AuthenticationChallenge NONE = new Challenge("", Collections.<String>emptyList(), null, null);

    private final List<String> parameters = new ArrayList<String>();
}

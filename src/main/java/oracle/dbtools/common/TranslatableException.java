// An unchecked exception whose message can be rendered in the client's locale.
package oracle.dbtools.common;

import java.util.Collections;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Carries a Translatable in place of a plain string message, so callers can render the message in
 * another locale with getTranslatableMessage.
 */
public class TranslatableException extends RuntimeException {

    public TranslatableException(Translatable message) {
        this(message, null);
    }

    public TranslatableException(Translatable message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    public Translatable getTranslatableMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        // Without a Translatable this falls back to RuntimeException's message, which super(cause)
        // set to the cause's toString (null with no cause); with one, it renders for the JVM's
        // default locale only.
        return message == null ? super.getMessage() : message.toString(Collections.singletonList(Locale.getDefault()));
    }

    private final Translatable message;
    private static final long serialVersionUID = 1L;
}

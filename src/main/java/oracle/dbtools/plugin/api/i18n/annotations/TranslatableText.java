// Names a message in a resource bundle: the bundle's class and the key.
package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {
    /** The class whose name is the resource bundle's base name. */
    Class<?> type();

    /** The key of the message in the bundle. */
    String id();
}

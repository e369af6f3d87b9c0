/*
 * Declares one positional argument by its name and help text; the empty target list means it can
 * appear only nested, inside Command.arguments().
 */
package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A positional argument, filled in declaration order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Argument {
  String name();

  TranslatableText description();
}

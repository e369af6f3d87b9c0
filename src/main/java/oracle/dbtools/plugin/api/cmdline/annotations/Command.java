package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names a {@link oracle.dbtools.plugin.api.cmdline.CommandProvider} on the command line, with its options and
 * positional arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
  String name();

  TranslatableText description();

  Option[] options() default {};

  Argument[] arguments() default {};

  boolean documented() default true;
}

package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A named option, {@code --name value}; without an argument its value is a {@link Boolean} flag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Option {
  String name();

  TranslatableText description();

  boolean hasArgument() default true;
}

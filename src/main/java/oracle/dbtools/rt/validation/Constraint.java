/*
 * Marks an annotation as a validation constraint. A constraint is checked through the
 * constraints it is itself annotated with (for example @Pattern) and through the classes named
 * in validatedBy, each a java.util.function.Predicate with a public no-argument constructor that
 * is given the field value.
 */
package oracle.dbtools.rt.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Constraint {
	Class<?>[] validatedBy();
}

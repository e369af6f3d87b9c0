/*
 * Constraint: the text of the annotated field, when it is not null, must match the regular
 * expression. Placed on another annotation, it applies to every field carrying that annotation.
 */
package oracle.dbtools.rt.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Pattern {
	String regexp();
}

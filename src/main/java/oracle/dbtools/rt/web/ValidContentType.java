/*
 * Marks a field whose value must be a media type of the form type/subtype. Either part may be *,
 * the subtype may also be *+suffix, and ";" parameters may follow.
 */
package oracle.dbtools.rt.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.rt.validation.Constraint;
import oracle.dbtools.rt.validation.Pattern;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Pattern(regexp = "^(\\p{Alpha}+|\\*)" + "/" + "([\\p{Alpha}\\.\\+-]+|\\*|\\*\\+\\p{Alpha}+)" + "(;\\s*(.+))?$")
@Constraint(validatedBy = {})
public @interface ValidContentType {

}

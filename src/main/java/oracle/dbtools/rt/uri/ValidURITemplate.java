// Validation: the field holds a URI template (braces balanced around parameter names).
package oracle.dbtools.rt.uri;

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
@Pattern(regexp = "^([^{}]|\\{[^{}/?&=]+\\})*$")
@Constraint(validatedBy = {})
public @interface ValidURITemplate {

}

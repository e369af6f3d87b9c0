// Marks a field that the ServiceLocator fills with a service (all of them for an Iterable or List field).
package oracle.dbtools.common.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Reference {
    /** Only services whose properties hold every one of these are injected. */
    Property[] properties() default {};
}

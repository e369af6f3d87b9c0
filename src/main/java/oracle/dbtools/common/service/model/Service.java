// Marks a class as a service that the ServiceLocator finds, creates and hands out.
package oracle.dbtools.common.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    /** The types the service is found by; empty means the class and the interfaces it declares itself. */
    Class<?>[] provides() default {};

    /** Higher priority services are handed out first. */
    int priority() default 0;

    /** Started by ServiceLocator.activateImmediates() rather than on first use. */
    boolean immediate() default false;

    Property[] properties() default {};
}

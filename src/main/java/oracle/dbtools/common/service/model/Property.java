// A name/value property of a service, or a filter on service properties.
package oracle.dbtools.common.service.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property {
    String name();

    String value();
}

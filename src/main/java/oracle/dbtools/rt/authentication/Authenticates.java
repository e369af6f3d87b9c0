// Binds a RealmAuthenticator service to the realm it authenticates.
package oracle.dbtools.rt.authentication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Authenticates {
    AuthenticationRealm value();
}

// A JAAS login configuration read from a file in the JDK's configuration file syntax.
package oracle.dbtools.rt.authentication.jaas;

import java.net.URI;

class ConfigFile extends com.sun.security.auth.login.ConfigFile {

    /**
     * @throws SecurityException if the file cannot be read or parsed
     */
    ConfigFile(final URI uri) {
        super(uri);
    }
}

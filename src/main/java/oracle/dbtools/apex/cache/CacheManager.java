// Sets up caching for the application at start.
package oracle.dbtools.apex.cache;

import java.net.URLConnection;

public final class CacheManager {

    private CacheManager() {
    }

    /**
     * Turns off the JDK's caching of jar: connections, so that resources served from jar files are read as they
     * are now and the jar files are not held open after the application stops.
     */
    public static void setup() {
        URLConnection.setDefaultUseCaches("jar", false);
    }
}

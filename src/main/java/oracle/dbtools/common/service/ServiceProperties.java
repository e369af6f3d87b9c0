// The properties of a service (from @Service(properties)), handed to its activate/deactivate methods.
package oracle.dbtools.common.service;

import java.util.Collections;
import java.util.Map;

public final class ServiceProperties {

    ServiceProperties(Map<String, String> properties) {
        this.properties = Collections.unmodifiableMap(properties);
    }

    /** The value of the named property, or null. */
    public String get(String name) {
        return properties.get(name);
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    private final Map<String, String> properties;
}

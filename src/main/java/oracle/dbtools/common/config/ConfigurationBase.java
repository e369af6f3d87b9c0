// A Configuration whose settings come from an associative array.
package oracle.dbtools.common.config;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class ConfigurationBase implements Configuration {

    /**
     * Every get, propertyNames and toString call goes through this, so a subclass may answer fresh
     * data each time.
     */
    protected abstract AssociativeArray<String, String> values();

    @Override
    public String get(String key) {
        return values().get(key);
    }

    @Override
    public Iterable<String> propertyNames() {
        return values();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (String name : propertyNames()) {
            // A length over 1 means an entry follows the opening brace, so the separator goes
            // before each entry but the first.
            if (b.length() > 1) {
                b.append(", ");
            }
            b.append(name).append('=').append(get(name));
        }
        return b.append('}').toString();
    }
}

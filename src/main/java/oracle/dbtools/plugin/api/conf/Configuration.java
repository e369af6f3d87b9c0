// Read-only named settings (the global settings or one database pool's).
package oracle.dbtools.plugin.api.conf;

public interface Configuration {
    /** The value of the setting, or null if it is not set. */
    String get(String key);

    /** The value of the setting, or defaultValue if it is not set. */
    default String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    Iterable<String> propertyNames();
}

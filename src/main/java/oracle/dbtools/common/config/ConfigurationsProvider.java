// The live configurations of the running application, with notice of changes.
package oracle.dbtools.common.config;

/**
 * {@link #get(String)} gives a named configuration whose unset settings fall back to those of "defaults".
 */
public interface ConfigurationsProvider extends Configurations {
    /** Loads the configurations of the configuration folder. */
    void setup();

    /** Forgets the configurations and the listeners. */
    void teardown();

    /** Listens to the named configuration; told straight away if that configuration is already loaded. */
    void addListener(String name, ConfigurationEventListener listener);

    void removeListener(ConfigurationEventListener listener);
}

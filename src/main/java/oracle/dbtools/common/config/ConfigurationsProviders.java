// Holds the process-wide ConfigurationsProvider.
package oracle.dbtools.common.config;

public final class ConfigurationsProviders {

    private ConfigurationsProviders() {
    }

    public static ConfigurationsProvider instance() {
        // Each call answers the same folder-backed singleton, so its setup and listeners are
        // shared process-wide.
        return FolderConfigurationsProvider.INSTANCE;
    }
}

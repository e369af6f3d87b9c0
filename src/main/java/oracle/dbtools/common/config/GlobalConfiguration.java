// The global settings: the "defaults" configuration of the running application, read live.
package oracle.dbtools.common.config;

import java.util.Collections;

import oracle.dbtools.plugin.api.conf.Configuration;

public final class GlobalConfiguration implements Configuration {

    /**
     * @throws IllegalStateException if the configurations have not been set up
     */
    public static GlobalConfiguration globalConfiguration() {
        conf(); // fails when not set up
        return INSTANCE;
    }

    /** Whether there is a "defaults" configuration. */
    public boolean exists() {
        return conf() != null;
    }

    @Override
    public String get(String key) {
        Configuration conf = conf();
        return conf == null ? null : conf.get(key);
    }

    @Override
    public Iterable<String> propertyNames() {
        Configuration conf = conf();
        return conf == null ? Collections.<String>emptyList() : conf.propertyNames();
    }

    @Override
    public String toString() {
        return String.valueOf(conf());
    }

    private static Configuration conf() {
        return ConfigurationsProviders.instance().get(FolderConfigurations.DEFAULTS);
    }

    private GlobalConfiguration() {
    }

    private static final GlobalConfiguration INSTANCE = new GlobalConfiguration();
}

// Told when a named configuration is loaded, changes or is removed.
package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

public interface ConfigurationEventListener {
    void configurationChanged(String name, Configuration newConf);

    void configurationRemoved(String name);
}

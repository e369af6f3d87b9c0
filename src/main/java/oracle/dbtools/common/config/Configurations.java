// A set of named configurations ("defaults" and one per database pool), iterated by name.
package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

public interface Configurations extends Iterable<String> {
    /** The named configuration, or null if there is none of that name. */
    Configuration get(String name);
}

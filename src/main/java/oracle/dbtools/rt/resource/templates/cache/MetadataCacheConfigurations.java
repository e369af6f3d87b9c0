/*
 * Builds the cache settings for resource module metadata and privilege metadata from the global
 * configuration. activate copies every configured property into a map, then gives each
 * CacheConfiguration that map, its own default table and its key prefix. Until activate has run,
 * both accessors return null.
 */
package oracle.dbtools.rt.resource.templates.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.cache.CacheConfiguration;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.conf.Configuration;

@Service
public class MetadataCacheConfigurations {
    public CacheConfiguration resourceModules() {
        return resourceModules;
    }

    CacheConfiguration privileges() {
        return privileges;
    }

    @SuppressWarnings("unused")
    protected void activate(ServiceProperties props) {
        Configuration conf = GlobalConfiguration.globalConfiguration();
        Map<String,String> settings = toMap(conf);
        resourceModules = new CacheConfiguration(settings, RESOURCE_MODULES_DEFAULTS, RESOURCE_MODULES);
        privileges = new CacheConfiguration(settings, PRIVILEGES_DEFAULTS, PRIVILEGES);
    }

    /**
     * A LinkedHashMap keeps the properties in the order the configuration lists their names.
     */
    private Map<String,String> toMap(Configuration conf) {
        Map<String,String> map = new LinkedHashMap<String,String>();
        for(String name : conf.propertyNames()) {
            String value = conf.get(name);
            map.put(name,value);
        }
        return map;
    }

    private CacheConfiguration resourceModules;
    private CacheConfiguration privileges;
    private static final String _CACHE = "cache.metadata.";
    private static final String _DISABLED = "false";
    private static final String _ENABLED = "true";
    private static final String _EXPIRE_AFTER_WRITE = ".expireAfterWrite";
    private static final String _INITIAL_CAPACITY = ".initialCapacity";
    private static final String _MAXIMUM_SIZE = ".maximumSize";
    private static final String _STATUS = ".enabled";
    /**
     * Both caches default to disabled, so they stay off unless their .enabled key is set in the
     * configuration.
     */
    private static final String _STATUS_DEFAULT = _DISABLED;

    private static final String PRIVILEGES = _CACHE + "privileges";

    /**
     * Keys are a prefix plus a suffix, for example cache.metadata.privileges.maximumSize with a
     * default of 1000. The modules table uses the prefix cache.metadata.modules with larger
     * defaults: 100 initial capacity, 2500 entries and 15m expiry.
     */
    private static final Map<String,String> PRIVILEGES_DEFAULTS = Maps.toMap(new String[]{
            PRIVILEGES + _INITIAL_CAPACITY,"50",
            PRIVILEGES + _STATUS,_STATUS_DEFAULT,
            PRIVILEGES + _MAXIMUM_SIZE,"1000",
            PRIVILEGES + _EXPIRE_AFTER_WRITE,"30m"});

    private static final String RESOURCE_MODULES = _CACHE + "modules";

    private static final Map<String,String> RESOURCE_MODULES_DEFAULTS = Maps.toMap(new String[]{
            RESOURCE_MODULES + _INITIAL_CAPACITY,"100",
            RESOURCE_MODULES  + _STATUS,_STATUS_DEFAULT,
            RESOURCE_MODULES  + _MAXIMUM_SIZE,"2500",
            RESOURCE_MODULES  + _EXPIRE_AFTER_WRITE,"15m"});
}

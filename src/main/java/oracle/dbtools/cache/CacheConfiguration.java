// Settings of one cache, read from the configuration under a key prefix (falling back to defaults):
// <prefix>.enabled, and Guava CacheBuilderSpec keys such as <prefix>.maximumSize or <prefix>.expireAfterWrite=15m.
package oracle.dbtools.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheBuilderSpec;

public class CacheConfiguration {

    /**
     * @param settings the configured values, by full key
     * @param defaults the values used for keys the settings lack, by full key
     * @param keyPrefix the prefix of this cache's keys, e.g. {@code cache.metadata.modules}
     */
    public CacheConfiguration(Map<String, String> settings, Map<String, String> defaults, String keyPrefix) {
        Map<String, String> values = new LinkedHashMap<>();
        collect(values, defaults, keyPrefix + ".");
        collect(values, settings, keyPrefix + ".");
        String enabled = values.remove(ENABLED);
        this.enabled = enabled != null && Boolean.parseBoolean(enabled.trim());
        StringBuilder spec = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            boolean flag = FLAG_KEYS.contains("," + e.getKey() + ",");
            if (flag && !Boolean.parseBoolean(e.getValue().trim()) || !flag && !SPEC_KEYS.contains("," + e.getKey() + ",")) {
                continue;
            }
            if (spec.length() > 0) {
                spec.append(',');
            }
            spec.append(e.getKey());
            if (!flag) {
                spec.append('=').append(e.getValue().trim());
            }
        }
        this.prefix = keyPrefix;
        this.spec = CacheBuilderSpec.parse(spec.toString());
    }

    /** @return true if the cache is to be used */
    public boolean enabled() {
        return enabled;
    }

    /** @return a cache builder with these settings */
    public CacheBuilder<Object, Object> builder() {
        return CacheBuilder.from(spec);
    }

    @Override
    public String toString() {
        return "CacheConfiguration [" + prefix + ", enabled=" + enabled + ", " + spec.toParsableString() + "]";
    }

    private static void collect(Map<String, String> values, Map<String, String> from, String prefix) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, String> e : from.entrySet()) {
            if (e.getKey() != null && e.getValue() != null && e.getKey().startsWith(prefix)) {
                values.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
    }

    private static final String ENABLED = "enabled";
    private static final String SPEC_KEYS = ",initialCapacity,maximumSize,maximumWeight,concurrencyLevel,"
            + "expireAfterAccess,expireAfterWrite,refreshAfterWrite,";
    private static final String FLAG_KEYS = ",weakKeys,softValues,weakValues,recordStats,";

    private final boolean enabled;
    private final String prefix;
    private final CacheBuilderSpec spec;
}

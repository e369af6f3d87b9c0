// Builds a new set of configurations from an existing one; the existing set is not changed.
package oracle.dbtools.common.config;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

public class ConfigurationsBuilder implements Configurations {

    /**
     * The pairs are copied in the existing set's iteration order; the Configuration objects are
     * the same ones, held by reference.
     */
    public static ConfigurationsBuilder builder(Configurations existing) {
        ConfigurationsBuilder builder = new ConfigurationsBuilder();
        for (String name : existing) {
            builder.configurations.put(name, existing.get(name));
        }
        return builder;
    }

    private ConfigurationsBuilder() {
    }

    /** Adds the configuration, or replaces the one of the same name. */
    public ConfigurationsBuilder configuration(String name, Configuration conf) {
        // LinkedHashMap keeps an existing key at its place when replaced, so replacements keep
        // their order and new names go last.
        configurations.put(name, conf);
        return this;
    }

    public ConfigurationsBuilder remove(String name) {
        configurations.remove(name);
        return this;
    }

    public Configurations build() {
        // The copy makes the result a snapshot that later builder calls cannot change, and the
        // unmodifiable wrapper stops changes through the built set, including its iterator's
        // remove.
        final Map<String, Configuration> built = Collections.unmodifiableMap(new LinkedHashMap<>(configurations));
        return new Configurations() {
            @Override
            public Configuration get(String name) {
                return built.get(name);
            }

            @Override
            public Iterator<String> iterator() {
                return built.keySet().iterator();
            }

            @Override
            public String toString() {
                return built.toString();
            }
        };
    }

    @Override
    public Configuration get(String name) {
        return configurations.get(name);
    }

    @Override
    public Iterator<String> iterator() {
        // The unmodifiable view stops callers from removing names through the iterator.
        return Collections.unmodifiableSet(configurations.keySet()).iterator();
    }

    private final Map<String, Configuration> configurations = new LinkedHashMap<>();
}

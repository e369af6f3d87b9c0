// A configuration read from a java.util.Properties XML file.
package oracle.dbtools.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;

public class PropertiesConfiguration extends ConfigurationBase implements AssociativeArray<String, String> {

    /** Reads the settings from Properties XML (as written by Properties.storeToXML). */
    public PropertiesConfiguration(InputStream in) throws IOException {
        // Malformed XML surfaces as an IOException, since InvalidPropertiesFormatException is one.
        this(load(in));
    }

    PropertiesConfiguration(Map<String, String> values) {
        // The TreeMap copy makes the names iterate alphabetically and keeps no reference to the
        // caller's map.
        this.values = AssociativeArrays.fromMap(new TreeMap<>(values));
    }

    @Override
    protected AssociativeArray<String, String> values() {
        return values;
    }

    @Override
    public Iterator<String> iterator() {
        // Iterating the configuration iterates its sorted setting names, the same ones
        // propertyNames gives.
        return values.iterator();
    }

    private static Map<String, String> load(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.loadFromXML(in);
        Map<String, String> map = new TreeMap<>();
        // stringPropertyNames keeps only pairs whose key and value are both strings.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    private final AssociativeArray<String, String> values;
}

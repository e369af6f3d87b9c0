// The configurations stored in the configuration folder: defaults.xml and conf/<name>.xml, in Properties XML form.
package oracle.dbtools.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Each call reads the files as they are now; {@link #update(Configurations)} writes every given configuration
 * and deletes the files of the configurations it no longer holds.
 */
@Provides
public class FolderConfigurations implements MutableConfigurations {

    /**
     * The folder is the one ApplicationContext binds under conf-folder.
     */
    @Inject
    public FolderConfigurations(@Named("conf-folder") File folder) {
        this.folder = folder;
    }

    @Override
    public Iterator<String> iterator() {
        // The names are read from disk at each iteration, so files added or deleted between calls
        // are seen.
        return names(folder).iterator();
    }

    @Override
    public Configuration get(String name) {
        // This answers null when the file is absent, and unlike the provider the result does not
        // fall back to "defaults".
        return read(folder, name);
    }

    @Override
    public void update(Configurations configurations) {
        // The names present before the update, each struck off once written, leave exactly the
        // files to delete; for example, with defaults, a and b on disk, updating to defaults, a
        // and c writes three files and deletes conf/b.xml.
        List<String> before = names(folder);
        try {
            for (String name : configurations) {
                write(name, configurations.get(name));
                before.remove(name);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String removed : before) {
            file(folder, removed).delete();
        }
        // The shared provider reloads only if this is the folder it loaded, and then tells its
        // listeners what changed.
        FolderConfigurationsProvider.INSTANCE.reload(folder);
    }

    @Override
    public String toString() {
        return "Configurations in " + folder;
    }

    /** All the configurations in the folder, by name; none if the folder is null. */
    static Map<String, Configuration> load(File folder) {
        // The LinkedHashMap keeps the order of names: defaults first, then the conf files
        // alphabetically.
        Map<String, Configuration> all = new LinkedHashMap<>();
        if (folder != null) {
            for (String name : names(folder)) {
                Configuration conf = read(folder, name);
                // A file removed between listing and reading reads as null and is skipped.
                if (conf != null) {
                    all.put(name, conf);
                }
            }
        }
        return all;
    }

    private static List<String> names(File folder) {
        List<String> names = new ArrayList<>();
        if (file(folder, DEFAULTS).isFile()) {
            names.add(DEFAULTS);
        }
        // list answers null when conf is missing or not a folder, which leaves only defaults.
        String[] files = new File(folder, CONF).list();
        if (files != null) {
            Arrays.sort(files);
            for (String f : files) {
                if (f.endsWith(XML) && new File(new File(folder, CONF), f).isFile()) {
                    String name = f.substring(0, f.length() - XML.length());
                    // This only matters for conf/defaults.xml: file maps the name defaults to the
                    // top-level file, so conf/defaults.xml is never read under that name.
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    private static Configuration read(File folder, String name) {
        File file = file(folder, name);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new PropertiesConfiguration(in);
        } catch (IOException e) {
            // The file path is put in the message so the caller can see which file failed.
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private void write(String name, Configuration conf) throws IOException {
        Properties properties = new SortedProperties();
        for (String key : conf.propertyNames()) {
            String value = conf.get(key);
            // Null values are skipped because Properties, a Hashtable, rejects a null value.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
        File file = file(folder, name);
        file.getParentFile().mkdirs();
        ConfigFiles.save(properties, file);
    }

    /** defaults.xml in the folder, any other name conf/name.xml. */
    static File file(File folder, String name) {
        // For example, file(f, "defaults") is f/defaults.xml and file(f, "apex") is
        // f/conf/apex.xml.
        return DEFAULTS.equals(name) ? new File(folder, DEFAULTS + XML) : new File(new File(folder, CONF), name + XML);
    }

    static final String DEFAULTS = "defaults";
    private static final String CONF = "conf";
    private static final String XML = ".xml";

    private final File folder;
}

// The configurations of the configuration folder as loaded at setup (and after each update); named ones fall back to "defaults".
package oracle.dbtools.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Every public method is synchronized on the single instance, so setup, teardown, reload, get and
 * the listener list change and read one consistent state, and listeners are called while the lock
 * is held.
 */
final class FolderConfigurationsProvider implements ConfigurationsProvider {

    static final FolderConfigurationsProvider INSTANCE = new FolderConfigurationsProvider();

    private FolderConfigurationsProvider() {
    }

    @Override
    public synchronized void setup() {
        // Files are read only here and in reload, so later get calls answer this snapshot even if
        // files change on disk.
        folder = ConfigurationFolder.INSTANCE.getFolder();
        loaded = FolderConfigurations.load(folder);
    }

    @Override
    public synchronized void teardown() {
        // After teardown, get and iterator throw IllegalStateException until setup runs again.
        loaded = null;
        folder = null;
        listeners.clear();
    }

    @Override
    public synchronized Configuration get(String name) {
        Map<String, Configuration> confs = loaded();
        Configuration named = confs.get(name);
        Configuration defaults = confs.get(FolderConfigurations.DEFAULTS);
        // No merge is needed when either side is missing; named == defaults when the name asked
        // for is "defaults" itself. A missing named configuration answers null even when defaults
        // exist.
        if (named == null || defaults == null || named == defaults) {
            return named;
        }
        // Defaults go in first and the named values overwrite them; for example, defaults
        // {db.hostname=h, db.port=1521} and named {db.port=1522} give {db.hostname=h,
        // db.port=1522}.
        Map<String, String> merged = values(defaults);
        merged.putAll(values(named));
        return new PropertiesConfiguration(merged);
    }

    @Override
    public synchronized Iterator<String> iterator() {
        // The copy lets the caller iterate outside the lock without seeing a later reload.
        return new ArrayList<>(loaded().keySet()).iterator();
    }

    @Override
    public synchronized void addListener(String name, ConfigurationEventListener listener) {
        // A listener added before setup is kept but gets no immediate notice.
        listeners.add(new Listener(name, listener));
        if (loaded != null) {
            Configuration conf = get(name);
            if (conf != null) {
                listener.configurationChanged(name, conf);
            }
        }
    }

    @Override
    public synchronized void removeListener(ConfigurationEventListener listener) {
        // The match is by identity and removes every registration of that listener, whatever the
        // name.
        listeners.removeIf(l -> l.listener == listener);
    }

    /** Loads the folder again after its files were changed, and tells the listeners what changed. */
    synchronized void reload(File changed) {
        // The reload is ignored when nothing is set up or another folder changed; both sides are
        // made absolute so relative and absolute paths of the same folder match.
        if (loaded == null || folder == null || !folder.getAbsoluteFile().equals(changed.getAbsoluteFile())) {
            return;
        }
        Map<String, Map<String, String>> before = new HashMap<>();
        // The merged values are taken before loading again; a name listened to twice is recorded
        // once.
        for (Listener l : listeners) {
            before.put(l.name, values(get(l.name)));
        }
        loaded = FolderConfigurations.load(folder);
        // The copy lets listeners add or remove listeners during their callback, which the
        // reentrant lock allows.
        for (Listener l : new ArrayList<>(listeners)) {
            Configuration now = get(l.name);
            if (now == null) {
                // Removal is told only when the configuration existed before, so a name absent
                // before and after triggers nothing.
                if (before.get(l.name) != null) {
                    l.listener.configurationRemoved(l.name);
                }
            } else if (!Objects.equals(before.get(l.name), values(now))) {
                l.listener.configurationChanged(l.name, now);
            }
        }
    }

    private Map<String, Configuration> loaded() {
        if (loaded == null) {
            throw new IllegalStateException("The configurations have not been set up");
        }
        return loaded;
    }

    /**
     * Null passes through so that an absent configuration stays distinct from an empty one in the
     * before and after comparison.
     */
    private static Map<String, String> values(Configuration conf) {
        if (conf == null) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        for (String name : conf.propertyNames()) {
            values.put(name, conf.get(name));
        }
        return values;
    }

    private static final class Listener {
        Listener(String name, ConfigurationEventListener listener) {
            this.name = name;
            this.listener = listener;
        }

        final String name;
        final ConfigurationEventListener listener;
    }

    private final List<Listener> listeners = new ArrayList<>();
    private File folder;
    private Map<String, Configuration> loaded;
}

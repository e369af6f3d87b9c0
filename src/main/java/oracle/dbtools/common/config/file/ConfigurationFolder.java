// Holds the configuration folder of the running application.
package oracle.dbtools.common.config.file;

import java.io.File;

import oracle.dbtools.plugin.api.logging.Log;

public enum ConfigurationFolder {
    INSTANCE;

    public File getFolder() {
        return folder;
    }

    /**
     * Writes the context path and the folder together under the lock, so a concurrent teardown
     * cannot run between the two writes; getFolder reads the volatile field without locking.
     */
    public synchronized void setup(String contextPath, File location) {
        this.contextPath = contextPath;
        this.folder = location;
    }

    public synchronized void teardown() {
        this.folder = null;
        this.contextPath = null;
    }

    /**
     * A null or empty context path is reported as "/"; it warns when setup never ran or teardown
     * cleared the folder, or when the folder is not an existing directory, and otherwise logs at
     * info.
     */
    public void logConfigFolder(Log log) {
        String context = contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
        if (folder == null) {
            log.warning("No configuration folder is set for " + context);
        } else if (!folder.isDirectory()) {
            log.warning("The configuration folder of " + context + " does not exist: " + folder);
        } else {
            log.info("Using configuration folder: " + folder + " for " + context);
        }
    }

    private volatile File folder;
    private volatile String contextPath;
}

// Finds the configuration folder of a web application: system property config.dir, else the context init-param config.dir.
package oracle.dbtools.common.config.dir;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ConfigDir {

    public ConfigDir(String contextPath, ServletContext ctx, Properties systemProperties) {
        this.contextPath = contextPath;
        String dir = systemProperties.getProperty(CONFIG_DIR);
        if (dir == null || dir.trim().isEmpty()) {
            dir = ctx.getInitParameter(CONFIG_DIR);
        }
        this.dir = dir == null || dir.trim().isEmpty() ? null : dir.trim();
    }

    /**
     * @throws IllegalStateException if neither the system property nor the init-param is set
     */
    public File location() {
        if (dir == null) {
            throw new IllegalStateException("The configuration folder of " + (contextPath.isEmpty() ? "/" : contextPath)
                    + " is not set: give its path in the system property or the context init-param " + CONFIG_DIR);
        }
        return new File(dir).getAbsoluteFile();
    }

    private static final String CONFIG_DIR = "config.dir";

    private final String contextPath;
    private final String dir;
}

// Holds the extension processors named in the "apex.extensions" setting, one instance of each class.
package oracle.dbtools.apex.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProcessorRegistry {

    private ProcessorRegistry() {
    }

    /** Loads each named class through the context class loader and registers a new instance of it. */
    public static synchronized void register(String[] classNames) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : classNames) {
            String className = name.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                Object processor = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                PROCESSORS.add(processor);
                LOG.info("Registered extension: " + className);
            } catch (Exception | LinkageError e) {
                LOG.log(Level.WARNING, "Cannot register extension: " + className, e);
            }
        }
    }

    private static final List<Object> PROCESSORS = new ArrayList<>();
    private static final Logger LOG = Logger.getLogger(ProcessorRegistry.class.getName());
}

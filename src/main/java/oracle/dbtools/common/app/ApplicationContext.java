// The context of one running application: its context path, configuration folder, streams and injector.
package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.File;
import java.io.PrintStream;

import oracle.dbtools.common.di.Injector;
import oracle.dbtools.common.service.ClassPathScan;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.plugin.api.di.annotations.Provides;

public class ApplicationContext implements Closeable {

    /** The name of the ServletContext attribute that holds the web application's ApplicationContext. */
    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    /** An injector for the @Provides classes that the class loader sees in the oracle.dbtools packages. */
    public static Injector loadServices(ClassLoader classLoader) {
        return new Injector(ClassPathScan.annotated(classLoader, Provides.class));
    }

    /**
     * Binds the configuration folder in the injector, under {@code @Named("conf-folder")}.
     */
    public ApplicationContext(ContextPath contextPath, File configLocation, PrintStream out, PrintStream err,
            Injector services) {
        this.contextPath = contextPath;
        this.configLocation = configLocation;
        this.services = services;
        if (configLocation != null) {
            services.bind(File.class, CONF_FOLDER, configLocation);
        }
    }

    public Injector services() {
        return services;
    }

    @Override
    public void close() {
        services.close();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Application context: ").append(contextPath).append('\n');
        b.append("Configuration folder: ").append(configLocation).append('\n');
        b.append("Provided classes:");
        for (Class<?> c : services.provided()) {
            b.append("\n  ").append(c.getName());
        }
        return b.toString();
    }

    private static final String CONF_FOLDER = "conf-folder";

    private final ContextPath contextPath;
    private final File configLocation;
    private final Injector services;
}

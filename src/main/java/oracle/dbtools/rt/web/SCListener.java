/*
 * Sets up the web application's runtime when the servlet context starts and tears it down when the
 * context is destroyed. Startup brings up leak tracking, the configuration folder and providers,
 * an ApplicationContext, database configuration, the service locator, caching, security and
 * force-secure handling, then registers any configured extensions. The ApplicationContext is
 * stored as a servlet context attribute so that shutdown can fetch and close it. Shutdown releases
 * these in roughly reverse order. The instance field `initialized` keeps each phase from running
 * twice on the same listener instance.
 */
package oracle.dbtools.rt.web;

import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.ConfigurationsProviders;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.dir.ConfigDir;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.servlet.ServletLogAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class SCListener implements ServletContextListener {
  @Override
  public void contextDestroyed(ServletContextEvent evt) {
    ServletContext ctx = evt.getServletContext();
    // Attempt to establish old logging - in case logging hasn't been setup.

    final Log log = new ServletLogAdapter(ctx);

    // Teardown runs at most once for each successful start, and the flag is cleared before any
    // step runs, so a second call does nothing even if this one fails partway.
    if (initialized) {
      initialized = false;
      ResourceTracker.reset();

      try {
        // The order roughly reverses startup: database config, then the ApplicationContext read
        // back from the attribute set during startup, force-secure, the service locator, the
        // configuration providers, and last the configuration folder.
        DatabaseConfig.teardown();
        ApplicationContext app = (ApplicationContext) ctx.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        Closeables.close(app);
        ForceSecure.instance().teardown(ConfigurationsProviders.instance());
        oracle.dbtools.common.service.ServiceLocator.teardown();
        ConfigurationsProviders.instance().teardown();
        ConfigurationFolder.INSTANCE.teardown();
      } catch (RuntimeException e) {
        log.warning(e);
        throw e;
      } finally {
        ResourceTracker.dumpAndClearLeaks();
      }

      ResourceTracker.teardown();
      PermGenLeaks.teardown();
    }
  }

  @Override
  public synchronized void contextInitialized(ServletContextEvent evt) {
    ServletContext ctx = evt.getServletContext();

    // Attempt to establish old logging - in case logging hasn't been setup.
    final Log log = new ServletLogAdapter(ctx);

    // The flag is set before any setup step, so if startup throws partway it is not retried on a
    // later call, and contextDestroyed will still attempt teardown.
    if (!initialized) {
      initialized = true;
      PermGenLeaks.setup();
      ResourceTracker.setup();
      // Tracking is reset right after setup, so the leak dump in the finally block covers only
      // what this startup opened.
      ResourceTracker.reset();

      try {
        final ConfigDir configDir = new ConfigDir(ctx.getContextPath(), ctx, System.getProperties());
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        ConfigurationFolder.INSTANCE.setup(ctx.getContextPath(), configDir.location());
        oracle.dbtools.common.config.ConfigurationsProviders.instance().setup();

        ContextPath contextPath = ContextPaths.instance().contextPath(ctx);
        ApplicationContext app =
            new ApplicationContext(contextPath, configDir.location(), System.out, System.err,
                ApplicationContext.loadServices(classLoader));

        ConfigurationFolder.INSTANCE.logConfigFolder(log);

        // Used for tracing
        if (log.isLoggable(Level.FINEST)) {
          log.finest("\n" + app.toString() + "\n");
        }

        // DatabaseConfig receives the services the ApplicationContext loaded from the context
        // class loader. The context is then published so contextDestroyed can find and close it.
        DatabaseConfig.setup(app.services());
        ctx.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);

        oracle.dbtools.common.service.ServiceLocator.setup(classLoader);
        oracle.dbtools.common.service.ServiceLocator.activateImmediates();

        // The check is a case-sensitive substring test on the server info, so a server info
        // containing "jetty" turns transport verification off and any other value leaves it
        // unchanged.
        if (isStandaloneServer(ctx)) {
          Requests.verifyTransport(false);
        }

        CacheManager.setup();
        oracle.dbtools.apex.security.Security.setup();
        ForceSecure.instance().setup(ConfigurationsProviders.instance());

        // The setting is a comma-delimited list that is split and registered with
        // ProcessorRegistry. If the setting is absent, nothing is registered.
        String exts = GlobalConfiguration.globalConfiguration().get("apex.extensions");
        if (exts != null) {
          ProcessorRegistry.register(Text.commaDelimited(exts));
        }

        String serverInfo = ctx.getServerInfo();
        StringBuilder msg = new StringBuilder();
        final String productName = Version.INSTANCE.getProductName();
        msg.append(productName).append(" initialized\n");
        msg.append(productName).append(" version : ").append(Version.INSTANCE.getVersion()).append("\n");
        msg.append(productName).append(" server info: ").append(serverInfo).append("\n");
        if (log.isLoggable(Log.INFO)) {
          log.info(msg.toString());
        }
      } catch (Throwable t) {
        log.severe(t);
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      } finally {
        ResourceTracker.dumpAndClearLeaks();
      }
    }
  }

  private boolean isStandaloneServer(ServletContext ctx) {
    String serverInfo = ctx.getServerInfo();
    return serverInfo.contains("jetty");
  }

  /**
   * The flag is per instance and not static, so it only guards repeated calls on the same listener
   * object.
   */
  private boolean initialized = false;
}

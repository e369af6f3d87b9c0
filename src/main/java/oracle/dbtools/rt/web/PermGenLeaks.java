/*
 * Protects a web container against class-loader leaks. setup briefly makes the top loader of the
 * current thread's context-loader chain the context loader, touches JDK classes that may capture
 * the context loader on first use, and then restores it. teardown unregisters the JDBC drivers and
 * platform MBeans tied to the application's loaders. Every failure is logged at fine level and
 * swallowed, so neither phase aborts startup or shutdown. Both entry points are synchronized on
 * the class, so a setup and a teardown never run at once.
 */
package oracle.dbtools.rt.web;

import java.lang.management.ManagementFactory;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.util.Log;

import sun.awt.AppContext;

class PermGenLeaks {

    private static final Log LOG = Log.get(PermGenLeaks.class);

    static synchronized void setup() {
        //
        // Make the root classloader the context class loader so that any PermGen leaks are not
        // attached to the current container classloader
        //
        contextClassLoaderOffenders();
    }

    static synchronized void teardown() {
        // Drivers and MBeans are handled independently, so a failure in one step does not skip the
        // other.
        deregisterJDBCDrivers();
        deregisterMBeans();
    }

    private static void contextClassLoaderOffenders() {

        // The caller's loader is saved so the finally block can put it back even if a
        // countermeasure throws.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        try {

            ClassLoader root = rootClassLoader();
            Thread.currentThread().setContextClassLoader(root);

            //
            // Access AppContext to prevent a permgen leak
            //
            sunAwtAppContext(root);

            //
            // Access the DocumentBuilderFactory while the root classloader is the context class loader
            //
            documentBuilderFactory(root);

            //
            // Initialise the JAAS Configuration class using the root classloader
            //
            jaasConfiguration(root);

        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    private static void deregisterJDBCDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver d = drivers.nextElement();
            // Only drivers whose class was defined by the current context loader are removed; each
            // failure is logged so the loop goes on to the remaining drivers.
            if (isLoadedByWebApp(d)) {
                try {
                    DriverManager.deregisterDriver(d);
                } catch (Throwable t) {
                    LOG.fine(t);
                }
            }
        }
    }

    private static void deregisterMBeans() {

        ClassLoader webAppClassLoader = webAppClassLoader();

        try {
            MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
            // The pattern "*:*" with a null query matches every registered MBean name.
            Set<ObjectName> allMBeanNames = platformMBeanServer.queryNames(new ObjectName("*:*"), null);

            for (ObjectName name : allMBeanNames) {
                try {
                    ClassLoader cl = platformMBeanServer.getClassLoaderFor(name);
                    // The inner catch stops one MBean's failure from ending the loop, while the
                    // outer catch covers failures of the server lookup or the query.
                    if (withinClassLoader(webAppClassLoader, cl)) {
                        platformMBeanServer.unregisterMBean(name);
                    }
                } catch (Throwable t) {
                    LOG.fine(t);
                }
            }
        } catch (Throwable t) {
            LOG.fine(t);
        }
    }

    private static void documentBuilderFactory(ClassLoader root) {
        try {
            // Building a parser forces the factory lookup while the root loader is the context
            // loader.
            DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Throwable t) {
            LOG.fine("Failed to apply the javax.xml.parsers.DocumentBuilderFactory PermGen leak counter-measure");

            LOG.fine(t);
        }
    }

    private static boolean isLoadedByWebApp(Object o) {
        // A null object is never treated as loaded by the web application.
        return (o != null) && (o.getClass().getClassLoader() == Thread.currentThread().getContextClassLoader());
    }

    /**
     * Forces initialisation of the {@code javax.security.auth.login.Configuration} class
     * using the given classloader.
     *
     * @param root the classloader used to initialise the class
     */
    private static void jaasConfiguration(ClassLoader root) {
        try {
            Class.forName("javax.security.auth.login.Configuration", true, root);
        } catch (Throwable t) {
            LOG.fine("Failed to apply the javax.security.auth.login.Configuration PermGen leak counter-measure");
            LOG.fine(t);
        }
    }

    private static ClassLoader rootClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        // Follows parent links until a loader reports a null parent, so a chain app → shared →
        // system yields system; the context loader must not be null here.
        while (cl.getParent() != null) {
            cl = cl.getParent();
        }

        return cl;
    }

    private static void sunAwtAppContext(ClassLoader root) {
        try {
            AppContext.getAppContext();
        } catch (Throwable t) {
            LOG.fine("Failed to apply the sun.awt.AppContext PermGen leak counter-measure");
            LOG.fine(t);
        }
    }

    private static ClassLoader webAppClassLoader() {
        // This is the loader that defined this class, which is the reference point for MBean
        // matching.
        return PermGenLeaks.class.getClassLoader();
    }

    private static boolean withinClassLoader(ClassLoader cl, ClassLoader other) {

        ClassLoader c = other;
        // Walks up from other, so the result is true when other is cl or one of cl's descendants;
        // for example, a child of cl matches on the second step, and a null other gives false.
        while (c != null) {
            if (c == cl) {
                return true;
            }
            c = c.getParent();
        }

        return false;
    }

}

// Stand-in for the vendor's thin JDBC driver: accepts jdbc:oracle:thin: URLs and hands each connection to an
// embedded H2 database in Oracle mode, one database per service name or SID, kept in the folder named by the
// system property stub.db.dir (default target/stub-db under the working directory). A new database is created
// by its owner SA, which runs the class-path script stub-db/schema.sql (the tables and the users of stubs/conf);
// then each connection signs on with the user name and password it is given. Connections are wrapped so that
// they are OracleConnections and their prepared calls OracleCallableStatements.
package stub.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

public class ThinDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new ThinDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public ThinDriver() {
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = databaseName(url);
        File dir = new File(System.getProperty("stub.db.dir", new File("target", "stub-db").getPath())).getAbsoluteFile();
        File db = new File(dir, name);
        String h2 = "jdbc:h2:file:" + db.getPath() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=10;AUTO_SERVER=TRUE";
        synchronized (ThinDriver.class) {
            if (!new File(dir, name + ".mv.db").exists()) {
                Properties owner = new Properties();
                owner.setProperty("user", OWNER);
                owner.setProperty("password", "");
                try (Connection connection = H2.connect(h2, owner)) {
                    createSchema(connection);
                }
            }
        }
        Properties user = new Properties();
        user.setProperty("user", info.getProperty("user", ""));
        user.setProperty("password", info.getProperty("password", ""));
        Connection connection = H2.connect(h2, user);
        return (Connection) Proxy.newProxyInstance(ThinDriver.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class }, new Delegate(connection));
    }

    /* The service name or SID of the URL: @//host:port/service, @host:port/service or @host:port:sid. */
    static String databaseName(String url) throws SQLException {
        // Only the host:port/service and host:port:sid forms are matched here; the vendor driver
        // also accepts a connect descriptor in parentheses, which in this stub fails with SQLState
        // 08001.
        Matcher m = ADDRESS.matcher(url.substring(PREFIX.length()));
        if (!m.matches()) {
            throw new SQLException("Unsupported connection address: " + url, "08001");
        }
        return m.group(2);
    }

    private static void createSchema(Connection connection) throws SQLException {
        try (InputStream in = ThinDriver.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("No " + SCHEMA + " on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            try (Statement stmt = connection.createStatement()) {
                for (String sql : bytes.toString(StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                        stmt.execute(sql);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException("Could not read " + SCHEMA, e);
        }
    }

    /* Forwards every call to the H2 object, wrapping prepared calls as OracleCallableStatements. */
    private static final class Delegate implements InvocationHandler {
        Delegate(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Stand-in " + target;
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof CallableStatement && !(result instanceof OracleCallableStatement)) {
                result = Proxy.newProxyInstance(ThinDriver.class.getClassLoader(),
                        new Class<?>[] { OracleCallableStatement.class }, new Delegate(result));
            }
            return result;
        }

        private final Object target;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern ADDRESS = Pattern.compile("(?:[^@]*)@(?://)?([^:/]+(?::\\d+)?)[/:]([A-Za-z0-9_.$#-]+)");
    private static final String SCHEMA = "stub-db/schema.sql";
    private static final String OWNER = "SA";
    private static final org.h2.Driver H2 = new org.h2.Driver();
}

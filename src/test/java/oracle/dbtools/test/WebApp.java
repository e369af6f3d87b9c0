/*
 * Runs the web application for tests in an embedded Jetty server and sends it HTTP requests. The
 * constructor copies stubs/conf into a new temporary folder, lets the caller edit it, then sets
 * config.dir and stub.db.dir to that folder before starting, so each instance gets its own
 * configuration and database folder. Requests use HttpURLConnection without following redirects
 * and come back as Response values holding status, headers and body text. sql and workspace write
 * to the database over JDBC, and close stops the server.
 */
package oracle.dbtools.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application started from its own web.xml in an embedded Jetty, on a copy of stubs/conf and a stand-in
 * database in a temporary folder.
 */
public final class WebApp implements AutoCloseable {
  public final Path conf;
  private final Server server;

  public WebApp() throws Exception {
    // Starts with the configuration copied unchanged.
    this(conf -> { });
  }

  /** Starts the application after prepare has edited the copy of stubs/conf (settings read at start). */
  public WebApp(Prepare prepare) throws Exception {
    Path dir = Files.createTempDirectory("webapp");
    conf = dir.resolve("conf");
    copy(Paths.get("stubs/conf"), conf);
    prepare.apply(conf);
    // System properties are shared by the whole JVM, so a later WebApp points them at its own
    // folders for everything read after that.
    System.setProperty("config.dir", conf.toString());
    System.setProperty("stub.db.dir", dir.resolve("db").toString());
    // Port 0 asks for a free port; url reads the port actually bound from the first connector.
    server = new Server(0);
    WebAppContext context = new WebAppContext("src/main/webapp", "/rest");
    // With parent loader priority, classes found on the test class path are loaded from it, so the
    // test and the application share classes such as Requests.
    context.setParentLoaderPriority(true);
    // the container's own users, as the start's Jetty configuration sets them (pom.xml, jetty-maven-plugin)
    context.getSecurityHandler().setAuthMethod("BASIC");
    context.getSecurityHandler().setLoginService(new HashLoginService("REST Templates", "src/jetty/realm.properties"));
    server.setHandler(context);
    server.start();
  }

  /** Edits the configuration folder before the start. */
  public interface Prepare {
    void apply(Path conf) throws IOException;
  }

  /** Copies a folder tree. */
  public static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk visits a folder before its contents, so each target folder exists before its
      // files are copied.
      for (Path f : (Iterable<Path>) files::iterator) {
        // The relative path is resolved as a string, so from and to may be on different file
        // systems.
        Path target = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) {
          Files.createDirectories(target);
        } else {
          Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  public String url(String path) {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest/" + path;
  }

  /** Sends a request; the headers are name, value pairs. */
  public Response request(String method, String path, String body, String... headers) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
    // Redirects are not followed, so tests can check the status and Location of a 3xx answer.
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod(method);
    // Headers are read two at a time, name then value; an odd count throws
    // ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < headers.length; i += 2) {
      c.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    // From 400 on the body comes from the error stream, which can be null when there is no body;
    // that gives an empty string.
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return new Response(status, c.getHeaderFields(), text);
  }

  public Response get(String path, String... headers) throws IOException {
    return request("GET", path, null, headers);
  }

  /** Runs statements on the stand-in database as its owner. */
  public void sql(String... statements) throws SQLException {
    // DriverManager hands the jdbc:oracle:thin URL to whichever registered driver accepts it, and
    // SA with an empty password is used.
    try (Connection c = DriverManager.getConnection(DATABASE, "SA", "");
        Statement s = c.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /** Adds a workspace, its base path the lower-case name. */
  public void workspace(int id, String name) throws SQLException {
    try (Connection c = DriverManager.getConnection(DATABASE, "SA", "");
        PreparedStatement company = c.prepareStatement("insert into wwv_flow_companies (provisioning_company_id, short_name) values (?, ?)");
        PreparedStatement base = c.prepareStatement("insert into pool_config (type, uri, workspace_identifier) values ('BASE_PATH', ?, ?)")) {
      company.setInt(1, id);
      company.setString(2, name);
      company.execute();
      // For example workspace(10, "HR") inserts company 10 named HR and a BASE_PATH row with uri
      // hr for workspace HR.
      base.setString(1, name.toLowerCase());
      base.setString(2, name);
      base.execute();
    }
  }

  private static final String DATABASE = "jdbc:oracle:thin:@//localhost:1521/stubdb";

  @Override
  public void close() throws Exception {
    // Only the server is stopped; the temporary folder and the system properties are left as they
    // are.
    server.stop();
  }

  public static final class Response {
    public final int status;
    public final Map<String, List<String>> headers;
    public final String body;

    Response(int status, Map<String, List<String>> headers, String body) {
      this.status = status;
      this.headers = headers;
      this.body = body;
    }

    /**
     * Names are matched ignoring case and the first value is returned; HttpURLConnection lists the
     * status line under a null key, which equalsIgnoreCase skips.
     */
    public String header(String name) {
      for (Map.Entry<String, List<String>> e : headers.entrySet()) {
        if (name.equalsIgnoreCase(e.getKey())) {
          return e.getValue().get(0);
        }
      }
      return null;
    }
  }
}

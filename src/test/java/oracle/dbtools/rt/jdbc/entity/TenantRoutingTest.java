package oracle.dbtools.rt.jdbc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantRoutingTest {
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    java.util.logging.Logger l = java.util.logging.Logger.getLogger("oracle.dbtools");
    l.setLevel(java.util.logging.Level.FINE);
    java.util.logging.ConsoleHandler h = new java.util.logging.ConsoleHandler();
    h.setLevel(java.util.logging.Level.FINE);
    l.addHandler(h);
    app = new WebApp();
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/stubdb", "x", "x");
        Statement s = c.createStatement()) {
      s.execute("insert into wwv_flow_companies (provisioning_company_id, short_name) values (100, 'WS1')");
      s.execute("insert into pool_config (type, uri, workspace_identifier) values ('BASE_PATH', 'ws1', 'WS1')");
    }
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void x() throws Exception {
    for (String p : new String[] {"ws1", "ws1/", "ws1/nothing", "unknown", "unknown/x", "apex", "apex/", "apex/ws1/nothing"}) {
      WebApp.Response r = app.get(p);
      System.out.println(p + " -> " + r.status + " " + r.header("Location") + " " + r.body.replaceAll("\\s+", " "));
    }
  }
}

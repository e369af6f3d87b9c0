/*
 * Runs a WebApp with workspace 100, named WS1, holding one published module at test/ with two
 * templates. page echoes the Apex-Session header back as bind s, and secure needs an authenticated
 * caller. The tests send _apex_session in the query string and read the effect either in the
 * echoed body or in the status code.
 */
package oracle.dbtools.rt.authentication.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The _apex_session query parameter becomes the Apex-Session header, which the session verifier checks. */
class ApexSessionTest {
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp();
    app.workspace(100, "WS1");
    // The parameter row binds the header named Apex-Session to s as an IN string, so the echoed
    // value shows what the header held.
    app.sql("insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix, parsing_schema, published)"
            + " values (1, 100, 'm', 'test/', 'PUBLIC', 'Y')",
        "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (1, 1, 100, 'page')",
        "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (2, 1, 100, 'secure')",
        "insert into wwv_flow_rt$handlers (id, template_id, security_group_id, method, source_type, source)"
            + " values (1, 1, 100, 'GET', 'json/query', 'select :s as s from dual')",
        "insert into wwv_flow_rt$parameters (handler_id, security_group_id, name, bind_name, kind, param_type, access)"
            + " values (1, 100, 'Apex-Session', 's', 'HEADER', 'STRING', 'IN')",
        "insert into wwv_flow_rt$handlers (id, template_id, security_group_id, method, source_type, source,"
            + " security_constraint) values (2, 2, 100, 'GET', 'json/query', 'select 1 as one from dual', 'AUTHENTICATED')");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void sessionParameterIsReDispatchedAsTheSessionHeader() throws Exception {
    // The workspace is addressed as ws1 in the path, and the value 1,2 comes back unchanged as s.
    WebApp.Response r = app.get("ws1/test/page?_apex_session=1,2");
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("\"s\":\"1,2\""), r.body);
  }

  @Test
  void sessionIsVerifiedInTheDatabaseUnlessItIsZeroOrIncomplete() throws Exception {
    // the stand-in database refuses the verifying block
    assertEquals(500, app.get("ws1/test/secure?_apex_session=1,2").status);
    // A second part of 0, or no second part at all, is refused with 403 rather than failing in the
    // database.
    assertEquals(403, app.get("ws1/test/secure?_apex_session=1,0").status);
    assertEquals(403, app.get("ws1/test/secure?_apex_session=1").status);
    // With no session parameter the request is simply unauthenticated: 401.
    assertEquals(401, app.get("ws1/test/secure").status);
  }
}

package oracle.dbtools.rt.resource.templates.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rt/modules endpoints of a workspace, as a user of the container's own realm (src/test/jetty). */
class ResourceModulesTest {
  private static final String XML = "application/vnd.oracle.apex+xml";
  private static final String USER = "Basic "
      + Base64.getEncoder().encodeToString("developer:developer".getBytes(StandardCharsets.UTF_8));
  private static final String MODULE = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\""
      + " name=\"hr\" uri-prefix=\"hr/\" parsing-schema=\"PUBLIC\">"
      + "<template pattern=\"ping\"><handler method=\"GET\" type=\"json/query\">"
      + "<content>select 1 as one from dual</content></handler></template>"
      + "<template pattern=\"emp/{id}\" priority=\"1\"><etag/><handler method=\"GET\" type=\"json/query\">"
      + "<content>select :id as id from dual</content><parameter name=\"id\" type=\"int\"/></handler></template>"
      + "</module>";
  private static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp();
    app.workspace(100, "WS1");
    app.workspace(200, "WS2");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  private static WebApp.Response send(String method, String path, String body, String type) throws Exception {
    return type == null ? app.request(method, path, body, "Authorization", USER)
        : app.request(method, path, body, "Authorization", USER, "Content-Type", type);
  }

  /** POSTs the module and answers the path of the new item. */
  private static String create() throws Exception {
    WebApp.Response r = send("POST", "ws1/rt/modules/", MODULE, XML);
    assertEquals(201, r.status, r.body);
    return r.header("Location").substring(r.header("Location").indexOf("ws1/"));
  }

  @Test
  void moduleRoundTrip() throws Exception {
    String item = create();
    assertTrue(send("GET", "ws1/rt/modules/", null, null).body.contains("\"title\":\"hr\""));
    WebApp.Response xml = send("GET", item, null, null);
    assertEquals(XML, xml.header("Content-Type"));
    // written with the profile's serialization: handler content in CDATA
    assertTrue(xml.body.contains("<template pattern=\"emp/{id}\" priority=\"1\">")
        && xml.body.contains("<content><![CDATA[select :id as id from dual]]></content>"), xml.body);
    String json = send("GET", item + "?alt=json", null, null).body;
    assertTrue(json.contains("\"template\":[{\"@pattern\":\"ping\""), json);
    WebApp.Response put = send("PUT", item + "?alt=json", json.replace("\"@name\":\"hr\"", "\"@name\":\"staff\""),
        "application/vnd.oracle.apex+json");
    assertEquals(200, put.status, put.body);
    xml = send("GET", item, null, null);
    assertTrue(xml.body.contains("name=\"staff\"") && xml.body.contains("pattern=\"ping\""), xml.body);
    assertEquals(204, send("DELETE", item, null, null).status);
    assertEquals(404, send("GET", item, null, null).status);
  }

  @Test
  void templateWithoutPatternIsABadRequestNamingIt() throws Exception {
    WebApp.Response r = send("POST", "ws1/rt/modules/", MODULE.replace(" pattern=\"ping\"", ""), XML);
    assertEquals(400, r.status);
    assertTrue(r.body.contains("pattern"), r.body);
  }

  @Test
  void modulesAreTheWorkspacesOwnAndNeedAUser() throws Exception {
    String item = create();
    assertEquals(404, send("GET", item.replace("ws1/", "ws2/"), null, null).status);
    assertEquals(401, app.get(item).status);
    assertEquals(401, app.get(item, "Authorization", "Basic " + Base64.getEncoder().encodeToString("developer:x".getBytes())).status);
  }
}

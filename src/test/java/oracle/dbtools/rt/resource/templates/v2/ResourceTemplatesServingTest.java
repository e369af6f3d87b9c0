package oracle.dbtools.rt.resource.templates.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A workspace's module hr/ served over HTTP, its metadata cache enabled: query, single item, paging, filtering,
 * ETags, media resources and their transcoding, and a changed module taking effect without a restart.
 */
class ResourceTemplatesServingTest {
  private static final String NS = "xmlns=\"http://xmlns.oracle.com/apex/resource-template\"";
  private static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> {
      Path defaults = conf.resolve("defaults.xml");
      Files.writeString(defaults, Files.readString(defaults).replace("</properties>",
          "<entry key=\"cache.metadata.modules.enabled\">true</entry>\n</properties>"));
    });
    app.workspace(100, "WS1");
    // a module without a parsing schema runs in the workspace's own schema
    app.sql("create schema ws1",
        "create table ws1.employees (id number primary key, name varchar2(30), dept number)",
        "insert into ws1.employees values (1, 'Ann', 10), (2, 'Bob', 10), (3, 'Cid', 20), (4, 'Dee', 20), (5, 'Eve', 20)",
        "create table ws1.media (path varchar2(30), mime_type varchar2(100), content blob, name varchar2(30))",
        "insert into ws1.media values ('logo', 'image/png', X'89504E470D0A1A0A', 'logo.png'), ('doc', 'application/xml', "
            + "STRINGTOUTF8('<emp><name>Ann</name></emp>'), null), ('card', 'application/vnd.oracle.apex+html', "
            + "STRINGTOUTF8('<html><body><div itemscope=\"itemscope\" itemtype=\"http://schema.org/Person\">"
            + "<span itemprop=\"name\">Ann &amp; Co</span><a itemprop=\"url\" href=\"ann\">me</a></div></body></html>'), null)");
    post("<module " + NS + " name=\"hr\" uri-prefix=\"hr/\" page-size=\"2\">"
        + template("employees/", "<etag/>", "", "select * from employees order by id")
        + template("employees/{id}", "<etag><content>select max(id) from employees</content></etag>", " type=\"json/item\"",
            "select * from employees where id = :id")
        + template("media/{path}", "", " type=\"resource/lob\"", "select mime_type, content, name from media where path = :path")
        // declared parameters: a URI value and a header, both numbers, bound under other names
        + "<template pattern=\"by-dept/{no}\"><handler method=\"GET\"><parameter name=\"no\" aliasing=\"dept\" type=\"INT\"/>"
        + "<parameter name=\"X-Above\" aliasing=\"above\" source=\"HEADER\" type=\"INT\"/><content>select name from employees"
        + " where dept = :dept and id &gt; :above order by id</content></handler></template>"
        + template("manual/", "", "", "select id from employees where id between :row_offset and :row_count order by id")
        + template("three/", "", " page-size=\"3\"", "select id from employees order by id") + "</module>");
    post("<module " + NS + " name=\"sync\" uri-prefix=\"sync/\">" + template("it", "", "", "select 'old' v from dual") + "</module>");
    post("<module " + NS + " name=\"sync2\" uri-prefix=\"sync2/\">" + template("it", "", "", "select 'old' v from dual") + "</module>");
  }

  private static String template(String pattern, String etag, String handler, String source) {
    return "<template pattern=\"" + pattern + "\">" + etag + "<handler method=\"GET\"" + handler + "><content>" + source
        + "</content></handler></template>";
  }

  private static void post(String module) throws Exception {
    WebApp.Response r = app.request("POST", "ws1/rt/modules/", module, "Authorization", "Basic ZGV2ZWxvcGVyOmRldmVsb3Blcg==",
        "Content-Type", "application/vnd.oracle.apex+xml");
    assertEquals(201, r.status, r.body);
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void queryAnswersItsRowsPageByPage() throws Exception {
    String base = app.url("ws1/hr/employees/");
    WebApp.Response first = app.get("ws1/hr/employees/");
    assertEquals(200, first.status, first.body);
    assertEquals("application/json", first.header("Content-Type"));
    assertEquals("{\"next\":{\"$ref\":\"" + base + "?page=1\"},\"items\":[{\"id\":1,\"name\":\"Ann\",\"dept\":10},"
        + "{\"id\":2,\"name\":\"Bob\",\"dept\":10}]}", first.body);
    assertEquals("{\"first\":{\"$ref\":\"" + base + "\"},\"previous\":{\"$ref\":\"" + base + "?page=1\"},\"next\":{\"$ref\":\""
        + base + "?page=3\"},\"items\":[{\"id\":5,\"name\":\"Eve\",\"dept\":20}]}", app.get("ws1/hr/employees/?page=2").body);
    // past the rows: no next link
    assertEquals("{\"first\":{\"$ref\":\"" + base + "\"},\"previous\":{\"$ref\":\"" + base + "?page=2\"},\"items\":[]}",
        app.get("ws1/hr/employees/?page=3").body);
  }

  @Test
  void pagingRules() throws Exception {
    // SQL naming row_offset/row_count pages itself: the page's offsets are bound, no rows are cut
    assertTrue(app.get("ws1/hr/manual/?page=1").body.endsWith("\"items\":[{\"id\":3},{\"id\":4}]}"));
    // the handler's page size wins over the module's
    assertTrue(app.get("ws1/hr/three/").body.endsWith("\"items\":[{\"id\":1},{\"id\":2},{\"id\":3}]}"));
    // not a page number: the first page
    assertTrue(app.get("ws1/hr/employees/?page=x").body.contains("[{\"id\":1,"));
  }

  @Test
  void singleItemAnswersItsRowOrNotFound() throws Exception {
    WebApp.Response r = app.get("ws1/hr/employees/3");
    assertEquals("{\"id\":3,\"name\":\"Cid\",\"dept\":20}", r.body);
    assertEquals(404, app.get("ws1/hr/employees/99").status);
  }

  @Test
  void declaredParametersAreBoundByTypeAndBindName() throws Exception {
    assertTrue(app.get("ws1/hr/by-dept/20", "X-Above", "3").body.endsWith("\"items\":[{\"name\":\"Dee\"},{\"name\":\"Eve\"}]}"));
    assertEquals(400, app.get("ws1/hr/by-dept/{no}").status);
  }

  @Test
  void filterSelectsRowsAndStaysInTheLinks() throws Exception {
    String q = "q=%7B%22dept%22:20,%22name%22:%22Eve%22%7D";
    WebApp.Response r = app.get("ws1/hr/employees/?" + q);
    assertEquals("{\"next\":{\"$ref\":\"" + app.url("ws1/hr/employees/?" + q + "&page=1")
        + "\"},\"items\":[{\"id\":5,\"name\":\"Eve\",\"dept\":20}]}", r.body);
    assertEquals(400, app.get("ws1/hr/employees/?q=%5B1%5D").status);
    assertEquals(400, app.get("ws1/hr/employees/?q=%7B%22id%20or%201%22:1%7D").status);
  }

  @Test
  void etagsAnswerConditionalRequests() throws Exception {
    String hash = app.get("ws1/hr/employees/").header("ETag");
    assertNotNull(hash);
    assertEquals(304, app.get("ws1/hr/employees/", "If-None-Match", hash).status);
    WebApp.Response head = app.request("HEAD", "ws1/hr/employees/", null);
    assertEquals(hash, head.header("ETag"));
    assertEquals("", head.body);
    assertEquals(200, app.get("ws1/hr/employees/?page=1", "If-None-Match", hash).status);
    String query = app.get("ws1/hr/employees/3").header("ETag");
    assertEquals(query, app.get("ws1/hr/employees/4").header("ETag"));
    assertEquals(304, app.get("ws1/hr/employees/4", "If-None-Match", query).status);
    assertNull(app.get("ws1/hr/media/logo").header("ETag"));
  }

  @Test
  void mediaResourceAnswersItsContentAndType() throws Exception {
    WebApp.Response r = app.get("ws1/hr/media/logo");
    assertEquals("image/png", r.header("Content-Type"));
    assertTrue(r.header("Content-Disposition").startsWith("attachment; filename=\"logo.png\""));
    try (InputStream in = new URL(app.url("ws1/hr/media/logo")).openStream()) {
      assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, in.readAllBytes());
    }
    assertEquals(404, app.get("ws1/hr/media/none").status);
  }

  @Test
  void mediaIsTranscodedAsTheClientPrefers() throws Exception {
    String json = "{\"items\":[{\"type\":[\"http://schema.org/Person\"],\"properties\":{\"name\":[\"Ann & Co\"],"
        + "\"url\":[\"" + app.url("ws1/hr/media/ann") + "\"]}}]}";
    assertEquals(json, app.get("ws1/hr/media/card?alt=json").body);
    assertEquals(json, app.get("ws1/hr/media/card", "Accept", "application/json").body);
    WebApp.Response html = app.get("ws1/hr/media/card", "Accept", "text/html,*/*;q=0.8");
    assertEquals("text/html", html.header("Content-Type"));
    assertTrue(html.body.contains("<span itemprop=\"name\">Ann &amp; Co</span>"), html.body);
    assertEquals("{\"emp\":{\"name\":\"Ann\"}}", app.get("ws1/hr/media/doc?alt=json").body);
    assertEquals("application/xml", app.get("ws1/hr/media/doc", "Accept", "*/*").header("Content-Type"));
  }

  @Test
  void changedModuleTakesEffectWithoutRestart() throws Exception {
    assertTrue(app.get("ws1/sync/it").body.contains("old") && app.get("ws1/sync2/it").body.contains("old"));
    // changed in the database by someone else, two modules at the same time
    app.sql("update wwv_flow_rt$handlers set source = 'select ''new'' v from dual' where source like '%old%'");
    assertTrue(app.get("ws1/sync/it").body.contains("old"), "served from the cache");
    app.sql("update wwv_flow_rt$modules set updated_on = systimestamp where name like 'sync%'");
    long end = System.currentTimeMillis() + 30000;
    while (!app.get("ws1/sync/it").body.contains("new") || !app.get("ws1/sync2/it").body.contains("new")) {
      assertTrue(System.currentTimeMillis() < end, "the change was not seen");
      Thread.sleep(500);
    }
  }
}

package oracle.dbtools.rt.resource.templates.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A workspace's module hr/ served over HTTP, its metadata cache enabled: query, single item, paging, filtering,
 * ETags, media resources and their transcoding, and a changed module taking effect without a restart.
 */
class ResourceTemplatesServingTest {
  private static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> {
      Path defaults = conf.resolve("defaults.xml");
      Files.writeString(defaults, Files.readString(defaults).replace("</properties>",
          "<entry key=\"cache.metadata.modules.enabled\">true</entry>\n</properties>"));
    });
    sql("insert into wwv_flow_companies (provisioning_company_id, short_name) values (100, 'WS1')",
        "insert into pool_config (type, uri, workspace_identifier) values ('BASE_PATH', 'ws1', 'WS1')",
        // a module without a parsing schema runs in the workspace's own schema
        "create schema ws1",
        "create table ws1.employees (id number primary key, name varchar2(30), dept number)",
        "insert into ws1.employees values (1, 'Ann', 10), (2, 'Bob', 10), (3, 'Cid', 20), (4, 'Dee', 20), (5, 'Eve', 20)",
        "create table ws1.media (path varchar2(30), mime_type varchar2(100), content blob, name varchar2(30))",
        "insert into ws1.media values ('logo', 'image/png', X'89504E470D0A1A0A', 'logo.png'), ('doc', 'application/xml', "
            + "STRINGTOUTF8('<emp><name>Ann</name></emp>'), null), ('card', 'application/vnd.oracle.apex+html', "
            + "STRINGTOUTF8('<html><body><div itemscope=\"itemscope\" itemtype=\"http://schema.org/Person\">"
            + "<span itemprop=\"name\">Ann &amp; Co</span><a itemprop=\"url\" href=\"ann\">me</a></div></body></html>'), null)",
        "insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix, items_per_page) values (1, 100, 'hr', 'hr/', 2)");
    handler(1, "employees/", "HASH", null, null, "select * from employees order by id");
    handler(2, "employees/{id}", "QUERY", "select max(id) from employees", "json/item", "select * from employees where id = :id");
    handler(3, "media/{path}", null, null, "resource/lob", "select mime_type, content, name from media where path = :path");
    handler(4, "by-dept/{no}", null, null, null, "select name from employees where dept = :dept and id > :above order by id");
    sql("insert into wwv_flow_rt$parameters (handler_id, security_group_id, name, bind_name, param_type) values (4, 100, 'no', 'dept', 'INT')",
        "insert into wwv_flow_rt$parameters (handler_id, security_group_id, name, bind_name, kind, param_type) "
            + "values (4, 100, 'X-Above', 'above', 'HEADER', 'INT')");
    handler(5, "manual/", null, null, null, "select id from employees where id between :row_offset and :row_count order by id");
    handler(6, "three/", null, null, null, "select id from employees order by id");
    sql("update wwv_flow_rt$handlers set items_per_page = 3 where id = 6");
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
    sql("insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix) values (2, 100, 'sync', 'sync/')");
    handler(7, "it", null, null, null, "select 'old' v from dual");
    assertTrue(app.get("ws1/sync/it").body.contains("old"));
    sql("update wwv_flow_rt$handlers set source = 'select ''new'' v from dual' where id = 7",
        "update wwv_flow_rt$modules set updated_on = systimestamp where id = 2");
    assertTrue(app.get("ws1/sync/it").body.contains("old"), "served from the cache");
    long end = System.currentTimeMillis() + 30000;
    while (!app.get("ws1/sync/it").body.contains("new")) {
      assertTrue(System.currentTimeMillis() < end, "the change was not seen");
      Thread.sleep(500);
    }
  }

  private static void handler(int id, String pattern, String etagType, String etagQuery, String sourceType, String source)
      throws SQLException {
    try (Connection c = connect()) {
      java.sql.PreparedStatement t = c.prepareStatement("insert into wwv_flow_rt$templates (id, module_id, security_group_id, "
          + "pattern, etag_type, etag_query) values (?, ?, 100, ?, ?, ?)");
      t.setInt(1, id);
      t.setInt(2, id == 7 ? 2 : 1);
      t.setString(3, pattern);
      t.setString(4, etagType);
      t.setString(5, etagQuery);
      t.execute();
      java.sql.PreparedStatement h = c.prepareStatement("insert into wwv_flow_rt$handlers (id, template_id, security_group_id, "
          + "method, source_type, source) values (?, ?, 100, 'GET', ?, ?)");
      h.setInt(1, id);
      h.setInt(2, id);
      h.setString(3, sourceType);
      h.setString(4, source);
      h.execute();
    }
  }

  private static void sql(String... statements) throws SQLException {
    try (Connection c = connect(); Statement s = c.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  private static Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/stubdb", "x", "x");
  }
}

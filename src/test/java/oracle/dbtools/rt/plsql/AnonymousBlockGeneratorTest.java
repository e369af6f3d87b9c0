package oracle.dbtools.rt.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Procedural handlers: the binds reach the block (seen in the diagnostics log), the stand-in database refuses
 * the block and that is answered as an error. Uploads are scanned by the ICAP server of stubs/icap on 127.0.0.1:1344.
 */
class AnonymousBlockGeneratorTest {
  static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
  static final Logger DIAGNOSTICS = Logger.getLogger("oracle.dbtools.common.diagnostics.Diagnostics");
  static final List<String> calls = new CopyOnWriteArrayList<>();
  static final Handler handler = new Handler() {
    @Override
    public void publish(LogRecord r) {
      if (r.getMessage().contains(": Calling: ")) {
        calls.add(r.getMessage());
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> {
      Path d = conf.resolve("defaults.xml");
      Files.writeString(d, Files.readString(d).replace("</properties>",
          "<entry key=\"icap.server\">127.0.0.1</entry>\n</properties>"));
    });
    app.workspace(100, "WS1");
    app.sql("insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix, parsing_schema, published)"
            + " values (1, 100, 'm', 'test/', 'PUBLIC', 'Y')",
        "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (1, 1, 100, 'blk/{id}')",
        "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (2, 1, 100, 'raw')",
        "insert into wwv_flow_rt$handlers (template_id, security_group_id, method, source_type, source)"
            + " values (1, 100, 'POST', 'plsql/block', 'begin ins(:id, :a, :b); end;')",
        "insert into wwv_flow_rt$handlers (template_id, security_group_id, method, source_type, source)"
            + " values (2, 100, 'POST', 'plsql/block', 'begin ins(:body, :content_type); end;')");
    DIAGNOSTICS.setLevel(Level.FINE);
    DIAGNOSTICS.addHandler(handler);
  }

  @AfterAll
  static void stop() throws Exception {
    DIAGNOSTICS.removeHandler(handler);
    DIAGNOSTICS.setLevel(null);
    app.close();
  }

  static WebApp.Response post(String path, String body, String type) throws IOException {
    calls.clear();
    return app.request("POST", "ws1/test/" + path, body, "Content-Type", type);
  }

  static String multipart(String file) {
    return "--XX\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nA1\r\n"
        + "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"t.txt\"\r\nContent-Type: text/plain\r\n\r\n"
        + file + "\r\n--XX--\r\n";
  }

  /** The one block called, with the binds the request gave it. */
  static String call() {
    assertEquals(1, calls.size(), calls.toString());
    return calls.get(0);
  }

  @Test
  void formJsonMultipartAndRawBodyAreBoundToTheBlock() throws IOException {
    WebApp.Response r = post("blk/7", "a=1&b=2", "application/x-www-form-urlencoded");
    assertEquals(500, r.status);
    assertTrue(r.body.contains("resource.template.evaluation"), r.body);
    assertTrue(call().contains("Calling: begin ins(:id, :a, :b); end;"), call());
    assertTrue(call().contains("id=7") && call().contains("a=1") && call().contains("b=2"), call());

    assertEquals(500, post("blk/7", "{\"a\":1,\"b\":\"x\",\"d\":null}", "application/json").status);
    assertTrue(call().contains("a=1") && call().contains("b=x") && !call().contains(" d="), call());

    assertEquals(500, post("raw", multipart("text"), "multipart/form-data; boundary=XX").status);
    assertTrue(call().contains("a=A1") && call().contains("content_type=text/plain") && call().contains("body="), call());

    assertEquals(500, post("raw", "text", "text/csv").status);
    assertTrue(call().contains("content_type=text/csv") && call().contains("body="), call());
  }

  @Test
  void jsonThatIsNotAFlatObjectAnswers400() throws IOException {
    WebApp.Response r = post("blk/7", "{\"a\":{\"n\":1}}", "application/json");
    assertEquals(400, r.status);
    assertTrue(r.body.contains("Expected a value"), r.body);
    assertEquals(400, post("blk/7", "[1]", "application/json").status);
    assertTrue(calls.isEmpty(), calls.toString());
  }

  @Test
  void infectedUploadAnswers400BeforeTheCallAndCleanOnePassesOn() throws IOException {
    WebApp.Response r = post("raw", multipart(EICAR), "multipart/form-data; boundary=XX");
    assertEquals(400, r.status, r.body);
    assertTrue(r.body.contains("Content is infected"), r.body);
    assertTrue(calls.isEmpty(), calls.toString());

    assertEquals(500, post("raw", "clean", "text/plain").status);
    assertTrue(call().contains("body="), call());
  }
}

/*
 * Runs the application over plain HTTP with verifySSL on and an HTTPS header check of
 * X-Forwarded-Proto: https, and drives requests through the whole pipeline: static pages and their
 * canonical paths, conditional requests, error answers by Accept type, bearer challenges, CORS,
 * re-dispatch and the transport check. All tests share one server, started before the first test
 * and stopped after the last. One test fetches through HttpResources from a throwaway JDK
 * HttpServer instead.
 */
package oracle.dbtools.rt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.test.WebApp;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request pipeline over plain HTTP, with the pages of src/test/resources/www on the class path. */
class RequestPipelineTest {
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> {
      Path d = conf.resolve("defaults.xml");
      // The verifySSL replace takes effect only if defaults.xml holds that entry set to false in
      // exactly this form; the header check entry goes in before the closing tag.
      Files.writeString(d, Files.readString(d).replace("security.verifySSL\">false", "security.verifySSL\">true")
          .replace("</properties>", "<entry key=\"security.httpsHeaderCheck\">X-Forwarded-Proto: https</entry>\n"
              + "</properties>"));
    });
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void staticPageHasItsTypeAndAnETagThatAnswersIfNoneMatch() throws Exception {
    WebApp.Response page = app.get("pages/hello");
    assertEquals(200, page.status);
    assertEquals("text/html", page.header("Content-Type"));
    assertTrue(page.body.contains("<p>Hello</p>"), page.body);
    // Sending the first answer's ETag back as If-None-Match gives 304, so the tag stays the same
    // for an unchanged page.
    assertEquals(304, app.get("pages/hello", "If-None-Match", page.header("ETag")).status);
    assertEquals("text/css", app.get("pages/style.css").header("Content-Type"));
    // An If-Match tag that differs from the page's gives 412 Precondition Failed.
    assertEquals(412, app.request("PUT", "pages/hello", "x", "If-Match", "\"other\"").status);
  }

  @Test
  void resourceOfAnHttpUriHandsOnItsBody() throws Exception {
    // Port 0 lets the system choose a free port, read back through getAddress; the handler answers
    // every path with the five bytes of hello.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", x -> {
      x.sendResponseHeaders(200, 5);
      x.getResponseBody().write("hello".getBytes());
      x.close();
    });
    server.start();
    // The body stream is closed by the try block before finally stops the server.
    try (InputStream body = HttpResources.resource(URI.create("http://localhost:" + server.getAddress().getPort() + "/a.txt"))
        .response(null).body()) {
      assertEquals("hello", new String(body.readAllBytes()));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void staticPathsAreMadeCanonical() throws Exception {
    // A folder without its trailing slash and a page with its .html suffix are both moved
    // permanently to their canonical URLs; the folder with the slash gives 403.
    assertRedirect(301, "pages/", app.get("pages"));
    assertRedirect(301, "pages/hello", app.get("pages/hello.html"));
    assertEquals(403, app.get("pages/").status);
    assertEquals(404, app.get("error").status);
  }

  @Test
  void unknownPathIsNotFoundWithItsReason() throws Exception {
    WebApp.Response html = app.get("no/such/page", "Accept", "text/html");
    assertEquals(404, html.status);
    // The description is in the extended UTF-8 form, percent-encoded, so its spaces appear as %20.
    assertTrue(html.header("Error-Reason").startsWith("error=\"url\"; error_description*=UTF-8''No%20resource"),
        html.header("Error-Reason"));
    assertTrue(html.body.contains("<li><strong>url</strong>: No resource is mapped to the request URL</li>"),
        html.body);
    WebApp.Response json = app.get("no/such/page", "Accept", "application/json");
    assertEquals(404, json.status);
    // A JSON client gets the same 404 with an empty body, while an HTML client gets the reason as
    // a list item.
    assertEquals("", json.body);
  }

  @Test
  void rejectedTokenSendsItsChallenge() throws Exception {
    WebApp.Response r = app.get("oauth2/clients/", "Authorization", "Bearer bad");
    assertEquals(401, r.status);
    assertTrue(r.header("WWW-Authenticate").startsWith("Bearer error=\"invalid_token\""), r.header("WWW-Authenticate"));
  }

  @Test
  void corsPreflightAndSimpleRequest() throws Exception {
    // HttpURLConnection may not send Origin, so this one goes through HttpClient
    HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    HttpResponse<String> preflight = client.send(HttpRequest.newBuilder(URI.create(app.url("pages/hello")))
        .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://other.example")
        .header("Access-Control-Request-Method", "GET").header("Access-Control-Request-Headers", "X-Custom").build(),
        HttpResponse.BodyHandlers.ofString());
    // The preflight answer echoes the Origin, the requested method and the requested header as
    // allowed.
    assertEquals(200, preflight.statusCode());
    assertEquals("http://other.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
    assertEquals("GET", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
    assertEquals("X-Custom", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
    HttpResponse<String> simple = client.send(HttpRequest.newBuilder(URI.create(app.url("pages/hello")))
        .header("Origin", "http://other.example").build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, simple.statusCode());
    assertEquals("http://other.example", simple.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
  }

  @Test
  void reTargetedRequestIsDispatchedAgain() throws Exception {
    // With _apex_session the same path serves the page, but with x=1 it gives 404, so the
    // parameter name decides how the request is dispatched.
    WebApp.Response r = app.get("pages/hello?_apex_session=1");
    assertEquals(200, r.status);
    assertTrue(r.body.contains("<p>Hello</p>"), r.body);
    assertEquals(404, app.get("pages/hello?x=1").status);
  }

  @Test
  void httpsHeaderCheckAndTransportCheck() throws Exception {
    // The configured header X-Forwarded-Proto: https alone makes the redirect use an https URL
    // over a plain connection.
    WebApp.Response r = app.get("pages", "X-Forwarded-Proto", "https");
    assertEquals("https://localhost/rest/pages/", r.header("Location"));
    Requests.verifyTransport(true); // off under Jetty; on in other containers
    try {
      WebApp.Response plain = app.get("sign-on?r=oc");
      assertEquals(403, plain.status);
      assertTrue(plain.header("Error-Reason").startsWith("error=\"uri.scheme\""), plain.header("Error-Reason"));
      assertTrue(app.get("sign-on?r=oc", "X-Forwarded-Proto", "https").status != 403);
    } finally {
      // Switched back in finally so that a failed assertion does not leave the transport check on
      // for later tests.
      Requests.verifyTransport(false);
    }
  }

  /**
   * Compares Location with the absolute URL of path on the running server, port included.
   */
  static void assertRedirect(int status, String path, WebApp.Response r) {
    assertEquals(status, r.status);
    assertEquals(app.url(path), r.header("Location"));
  }
}

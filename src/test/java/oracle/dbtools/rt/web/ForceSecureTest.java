/*
 * Starts the application with security.forceHTTPS set to true, then checks that requests over
 * plain HTTP are answered as HTTPS ones: redirects carry https Location URLs, and signing on sets
 * a Secure, HttpOnly session cookie. The send helper keeps cookies in a map across calls, so the
 * sign-on test depends on the order of its requests: redirect, form, check, then access with and
 * without the session cookie.
 */
package oracle.dbtools.rt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** security.forceHTTPS=true: every request is treated as HTTPS, so sessions are secure sessions. */
class ForceSecureTest {
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    // The configuration is edited before the server starts because settings are read at start;
    // String.replace changes nothing if defaults.xml has no closing properties tag.
    app = new WebApp(conf -> {
      Files.writeString(conf.resolve("credentials"), "alice secret OAuth Client Developer\n");
      Path d = conf.resolve("defaults.xml");
      Files.writeString(d, Files.readString(d).replace("</properties>",
          "<entry key=\"security.forceHTTPS\">true</entry>\n</properties>"));
    });
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void requestIsTreatedAsHttps() throws Exception {
    assertEquals("https://localhost/rest/pages/", app.get("pages").header("Location"));
  }

  @Test
  void signOnHandsOverASecureSession() throws Exception {
    Map<String, String> cookies = new LinkedHashMap<>();
    // Without a session the protected page redirects to sign-on, and the r=oc parameter is carried
    // on to the form and the check.
    assertEquals("https://localhost/rest/sign-on?r=oc", send(cookies, "GET", "ui/oauth2/clients/", null).header("Location"));
    // The CSRF token is taken from the form's hidden field, and the POST must send it back
    // together with the cookies kept so far.
    Matcher token = Pattern.compile("name=\"csrf_token\" value=\"([^\"]*)\"")
        .matcher(send(cookies, "GET", "sign-on?r=oc", null).body);
    assertTrue(token.find());
    WebApp.Response signedOn = send(cookies, "POST", "sign-on-check?r=oc",
        "csrf_token=" + token.group(1) + "&username=alice&password=secret");
    assertEquals("https://localhost/rest/ui/oauth2/clients/", signedOn.header("Location"));
    assertTrue(String.valueOf(signedOn.headers.get("Set-Cookie")).matches(".*_com_ora_al_=[^;]+;.*; Secure; HttpOnly.*"),
        String.valueOf(signedOn.headers.get("Set-Cookie")));
    assertEquals(200, send(cookies, "GET", "ui/oauth2/clients/", null).status);
    // Removing only the secure session cookie is enough to be redirected again, so access depends
    // on that cookie.
    cookies.remove(Requests.SECURE_COOKIE_NAME);
    assertEquals(302, send(cookies, "GET", "ui/oauth2/clients/", null).status);
  }

  /** Sends the cookies and keeps those the response sets. */
  static WebApp.Response send(Map<String, String> cookies, String method, String path, String form) throws IOException {
    StringBuilder cookie = new StringBuilder();
    cookies.forEach((name, value) -> cookie.append(cookie.length() == 0 ? "" : "; ").append(name).append('=').append(value));
    WebApp.Response r = app.request(method, path, form, "Cookie", cookie.toString(), "Content-Type",
        "application/x-www-form-urlencoded");
    for (String set : r.headers.getOrDefault("Set-Cookie", List.of())) {
      // Keeps name=value up to the first semicolon, so each Set-Cookie value must carry at least
      // one attribute; a later cookie of the same name replaces the earlier one.
      String pair = set.substring(0, set.indexOf(';'));
      cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    }
    return r;
  }
}

/*
 * Signs users on and off through the form and realms of a WebApp whose configuration start()
 * writes: a credentials file, a role mapping, a PKCS12 keystore behind a JAAS login module, and
 * trusted proxies in defaults.xml. Browser carries the session cookie between requests, and signOn
 * fetches the form first so its post can carry the form's CSRF token, right or deliberately wrong.
 * The tests follow the redirects among the UI page, sign-on, sign-on-check, sign-out and
 * signed-out. The last test also calls AuthenticationService directly.
 */
package oracle.dbtools.rt.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.test.WebApp;

class SignOnTest {
  static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> {
      // Each line gives a user, a password and roles; one password is in the '@' form, and one
      // user's only role, Dev, reaches OAuth Client Developer only through the role mapping below.
      Files.writeString(conf.resolve("credentials"), "alice secret OAuth Client Developer\n"
          + "erin @" + Passwords.goingOut("pw2") + " Dev\nfrank pw3 Other\n");
      Files.writeString(conf.resolve("role-mapping.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
          + "<properties><entry key=\"Dev\">OAuth Client Developer</entry></properties>\n");
      Path ks = conf.resolve("users.p12");
      // The key's alias and password are the username and password that the sign-on test for this
      // keystore uses.
      keytool("-genkeypair", "-keyalg", "EC", "-alias", "carol", "-dname", "CN=carol", "-keystore", ks.toString(),
          "-storetype", "PKCS12", "-storepass", "carol4", "-keypass", "carol4");
      Files.writeString(conf.resolve("jaas.conf"), "listener { com.sun.security.auth.module.KeyStoreLoginModule"
          + " required keyStoreURL=\"" + ks.toUri() + "\" keyStoreType=\"PKCS12\"; };\n");
      Path d = conf.resolve("defaults.xml");
      // The closing tag is replaced in place, adding the JAAS file by relative name and both
      // loopback addresses as trusted proxies.
      Files.writeString(d, Files.readString(d).replace("</properties>",
          "<entry key=\"security.jaas.configFile\">jaas.conf</entry>\n"
              + "<entry key=\"security.trustedProxies\">127.0.0.1, 0:0:0:0:0:0:0:1</entry>\n</properties>"));
    });
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  /**
   * Runs the JDK's own keytool with output shown in the test log and fails unless it exits with 0;
   * an interrupt while waiting is rethrown as IOException.
   */
  static void keytool(String... args) throws IOException {
    String[] command = new String[args.length + 1];
    command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    try {
      assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /** A browser: keeps the session cookie. */
  static final class Browser {
    /**
     * Empty until a response sets a cookie; after that only the name=value part before the first
     * ';' is sent back.
     */
    String cookie = "";

    WebApp.Response get(String path) throws IOException {
      return keep(app.get(path, "Cookie", cookie));
    }

    /** Opens the sign-on form and posts it with the given values and the form's CSRF token. */
    WebApp.Response signOn(String user, String password, boolean rightToken) throws IOException {
      // The token is read from the form's hidden csrf_token input; fetching the form also updates
      // the cookie, so the post goes out in that session.
      Matcher m = Pattern.compile("name=\"csrf_token\" value=\"([^\"]*)\"").matcher(get("sign-on?r=oc").body);
      assertTrue(m.find());
      // Values go into the body without URL encoding.
      String body = "csrf_token=" + (rightToken ? m.group(1) : "x") + "&username=" + user + "&password=" + password;
      return keep(app.request("POST", "sign-on-check?r=oc", body, "Cookie", cookie,
          "Content-Type", "application/x-www-form-urlencoded"));
    }

    WebApp.Response keep(WebApp.Response r) {
      String set = r.header("Set-Cookie");
      if (set != null) {
        cookie = set.substring(0, set.indexOf(';'));
      }
      return r;
    }
  }

  static void assertRedirect(String path, WebApp.Response r) {
    assertEquals(302, r.status, r.body);
    assertEquals(app.url(path), r.header("Location"));
  }

  @Test
  void signOnWithWrongThenRightPasswordAndSignOut() throws IOException {
    Browser b = new Browser();
    // An unauthenticated UI request is sent to sign-on with r=oc, and a wrong password sends the
    // form back with an error message.
    assertRedirect("sign-on?r=oc", b.get("ui/oauth2/clients/"));
    assertRedirect("sign-on?r=oc", b.signOn("alice", "wrong", true));
    assertTrue(b.get("sign-on?r=oc").body.contains("Invalid Login Credentials"));
    // A right password redirects to the UI page asked for before signing on.
    assertRedirect("ui/oauth2/clients/", b.signOn("alice", "secret", true));
    WebApp.Response page = b.get("ui/oauth2/clients/");
    assertEquals(200, page.status);
    assertTrue(page.body.contains("OAuth Clients"));
    // Sign-out leads to signed-out, which sends the now sessionless browser on to sign-on, and the
    // UI redirects again.
    assertRedirect("signed-out?r=oc", b.get("sign-out?r=oc"));
    assertRedirect("sign-on?r=oc", b.get("signed-out?r=oc"));
    assertRedirect("sign-on?r=oc", b.get("ui/oauth2/clients/"));
  }

  @Test
  void badTokenOrEmptyFieldBringsTheFormBack() throws IOException {
    Browser b = new Browser();
    b.get("ui/oauth2/clients/");
    // A wrong CSRF token brings back the form, and the UI still redirects afterwards.
    assertRedirect("sign-on?r=oc", b.signOn("alice", "secret", false));
    assertRedirect("sign-on?r=oc", b.get("ui/oauth2/clients/"));
    assertRedirect("sign-on?r=oc", b.signOn("alice", "", true));
    assertTrue(b.get("sign-on?r=oc").body.contains("Invalid Login Credentials"));
  }

  @Test
  void realmRoleComesFromTheUserOrTheRoleMapping() throws IOException {
    Browser erin = new Browser();
    erin.get("ui/oauth2/clients/");
    // This user holds only Dev and gets the page through the role mapping.
    assertRedirect("ui/oauth2/clients/", erin.signOn("erin", "pw2", true));
    assertEquals(200, erin.get("ui/oauth2/clients/").status);
    Browser frank = new Browser();
    frank.get("ui/oauth2/clients/");
    // This user signs on but holds only Other, so the UI sends the browser back to the form with
    // the error shown.
    assertRedirect("ui/oauth2/clients/", frank.signOn("frank", "pw3", true));
    assertRedirect("sign-on?r=oc", frank.get("ui/oauth2/clients/"));
    assertTrue(frank.get("sign-on?r=oc").body.contains("Invalid Login Credentials"));
  }

  @Test
  void jaasConfigFileSignsOnItsUsers() throws IOException {
    Browser b = new Browser();
    b.get("ui/oauth2/clients/");
    assertRedirect("ui/oauth2/clients/", b.signOn("carol", "carol4", true));
  }

  @Test
  void realmsRouteToTheirAuthenticators() throws IOException {
    // An unknown realm code gives 400, and the API path without credentials gives 401.
    assertEquals(400, app.get("sign-out?r=zz").status);
    assertEquals(401, app.get("oauth2/clients/").status);
    // The same path is accepted when it carries the Proxy-Remote-User header.
    assertEquals(200, app.get("oauth2/clients/", "Proxy-Remote-User", "dave").status);
    Browser b = new Browser();
    b.get("ui/oauth2/clients/");
    b.signOn("alice", "secret", true);
    // The form's session cookie also authenticates the API path.
    assertEquals(200, b.get("oauth2/clients/").status);
    AuthenticationService auth = ServiceLocator.acquire(AuthenticationService.class);
    SecurityConfig owner = new SecurityConfig(SecurityConstraint.SECURE_AND_AUTHENTICATED, AuthenticationRealm.RESOURCE_OWNER, LogonRealm.NONE);
    // The callback handler fills in the name and password and ignores any other callback type.
    assertEquals(AuthenticationStatus.VALID, auth.authenticate(owner, callbacks -> {
      for (Callback c : callbacks) {
        if (c instanceof NameCallback) {
          ((NameCallback) c).setName("alice");
        } else if (c instanceof PasswordCallback) {
          ((PasswordCallback) c).setPassword("secret".toCharArray());
        }
      }
    }).status());
  }
}

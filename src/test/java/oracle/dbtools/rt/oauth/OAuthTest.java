package oracle.dbtools.rt.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.authorization.AuthorizationPolicy.Access;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCTenantPrincipal;
import oracle.dbtools.test.WebApp;

class OAuthTest {
  static WebApp app;
  static String cookie;
  static int clients;
  static final String FORM = "application/x-www-form-urlencoded";

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(conf -> Files.writeString(conf.resolve("credentials"),
        "alice secret OAuth Client Developer\nbob pw\n"));
    app.workspace(100, "WS1");
    app.sql("create schema WS1",
        "insert into wwv_flow_rt$privileges (id, security_group_id, name, label) values (1, 100, 'p1', 'Read one')",
        "insert into wwv_flow_rt$privileges (id, security_group_id, name, label) values (2, 100, 'p2', 'Read two')");
    // m1 is protected by p1, m2 and m4 by p2, m3 by none
    for (int i = 1; i <= 4; i++) {
      app.sql("insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix, published, privilege_id)"
            + " values (" + i + ", 100, 'm" + i + "', '/m" + i + "/', 'Y', " + new String[] {"1", "2", "null", "2"}[i - 1] + ")",
          "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (" + i + ", " + i + ", 100, 'x')",
          "insert into wwv_flow_rt$handlers (template_id, security_group_id, method, source) values (" + i + ", 100, 'GET', 'select "
            + i + " as n from dual')");
    }
    cookie = cookie(app.get("ws1/sign-on?r=oc"), "");
    String csrf = find(app.get("ws1/sign-on?r=oc", "Cookie", cookie).body, "name=\"csrf_token\" value=\"([^\"]*)\"");
    WebApp.Response r = post("ws1/sign-on-check?r=oc", "csrf_token=" + csrf + "&username=alice&password=secret", FORM);
    assertEquals(302, r.status);
    cookie = cookie(r, cookie);
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), text);
    return m.group(1);
  }

  static String cookie(WebApp.Response r, String old) {
    String set = r.header("Set-Cookie");
    return set == null ? old : set.substring(0, set.indexOf(';'));
  }

  /** A request of the signed-on user. */
  static WebApp.Response post(String path, String body, String type) throws IOException {
    return app.request("POST", path, body, "Cookie", cookie, "Content-Type", type);
  }

  /** Registers a client for the privileges; returns its client id and secret. */
  static String[] client(String flow, String privileges) throws IOException {
    return client(flow, privileges, "http://example.com/cb");
  }

  static String[] client(String flow, String privileges, String redirect) throws IOException {
    WebApp.Response r = post("ws1/oauth2/clients/", "{\"name\":\"App " + ++clients + "\",\"authFlow\":\"" + flow
        + "\",\"redirectURI\":\"" + redirect + "\",\"supportEmail\":\"a@example.com\",\"privileges\":[" + privileges + "]}",
        "application/json");
    assertEquals(201, r.status, r.body);
    return new String[] { find(r.body, "\"clientId\":\"([^\"]*)\""), find(r.body, "\"clientSecret\":\"([^\"]*)\"") };
  }

  /** Opens the approval page and posts the decision; returns the redirect to the client. */
  static String approve(String[] client, String responseType, String decision) throws IOException {
    WebApp.Response r = app.get("ws1/oauth2/auth?response_type=" + responseType + "&client_id=" + client[0] + "&state=s1",
        "Cookie", cookie);
    assertEquals(200, r.status, r.body);
    String pending = find(r.body, "name=\"pending_id\" value=\"([^\"]*)\"");
    String csrf = find(r.body, "name=\"csrf_token\" value=\"([^\"]*)\"");
    r = post("ws1/oauth2/approval", "pending_id=" + URLEncoder.encode(pending, StandardCharsets.UTF_8) + "&decision=" + decision
        + "&csrf_token=" + csrf, FORM);
    assertEquals(302, r.status);
    return r.header("Location");
  }

  static WebApp.Response token(String[] client, String body) throws IOException {
    String basic = Base64.getEncoder().encodeToString((client[0] + ":" + client[1]).getBytes(StandardCharsets.UTF_8));
    return app.request("POST", "ws1/oauth2/token", body, "Authorization", "Basic " + basic, "Content-Type", FORM);
  }

  static int get(String path, String token) throws IOException {
    return token == null ? app.get(path).status : app.get(path, "Authorization", "Bearer " + token).status;
  }

  @Test
  void threeLeggedFlow() throws Exception {
    String[] client = client("AUTH_CODE", "\"p1\",\"p2\"");
    assertTrue(app.get("ws1/oauth2/clients/", "Cookie", cookie).body.contains(client[0]));
    String location = approve(client, "code", "allow_access");
    assertTrue(location.startsWith("http://example.com/cb?code="), location);
    assertTrue(location.endsWith("&state=s1"), location);
    String code = find(location, "code=([^&]*)");
    WebApp.Response r = token(client, "grant_type=authorization_code&code=" + code);
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("\"token_type\":\"bearer\"") && r.body.contains("\"expires_in\":3600")
        && r.body.contains("\"refresh_token\":\""), r.body);
    String access = find(r.body, "\"access_token\":\"([^\"]*)\"");
    assertEquals(401, get("ws1/m1/x", null));
    WebApp.Response data = app.get("ws1/m1/x", "Authorization", "Bearer " + access);
    assertEquals(200, data.status);
    assertTrue(data.body.contains("\"n\":1"), data.body);
    // both approved scopes were stored
    assertEquals(200, get("ws1/m2/x", access));
    // a code is used once
    assertEquals("{\"error\":\"invalid_grant\"}", token(client, "grant_type=authorization_code&code=" + code).body);
  }

  @Test
  void outOfBandApprovalShowsTheCode() throws Exception {
    String[] client = client("AUTH_CODE", "\"p1\"", "urn:ietf:wg:oauth:2.0:oob");
    String location = approve(client, "code", "allow_access");
    String code = find(location, "/rest/ws1/oauth2/native\\?code=([^&]*)&state=s1");
    WebApp.Response page = app.get(location.substring(location.indexOf("ws1/")));
    assertEquals(200, page.status);
    assertTrue(page.body.contains("<dd>" + code + "</dd>") && page.body.contains("<dd>s1</dd>"), page.body);
    assertEquals(200, token(client, "grant_type=authorization_code&code=" + code).status);
  }

  @Test
  void clientItem() throws Exception {
    String body = "{\"name\":\"Item\",\"authFlow\":\"AUTH_CODE\",\"redirectURI\":\"http://example.com/cb\","
        + "\"supportEmail\":\"a@example.com\",\"privileges\":[\"p1\"]}";
    String item = post("ws1/oauth2/clients/", body, "application/json").header("Location");
    item = item.substring(item.indexOf("ws1/"));
    WebApp.Response r = app.request("PUT", item, body.replace("Item", "Renamed"), "Cookie", cookie, "Content-Type", "application/json");
    assertEquals(200, r.status, r.body);
    assertTrue(app.get(item, "Cookie", cookie).body.contains("\"name\":\"Renamed\""));
    assertEquals(401, app.get(item).status);
    app.request("DELETE", item, null, "Cookie", cookie);
    assertEquals(404, app.get(item, "Cookie", cookie).status);
  }

  @Test
  void passwordAndRefreshGrants() throws Exception {
    String[] client = client("AUTH_CODE", "\"p1\"");
    WebApp.Response r = token(client, "grant_type=password&username=bob&password=pw");
    assertEquals(200, r.status, r.body);
    String access = find(r.body, "\"access_token\":\"([^\"]*)\"");
    assertEquals(200, get("ws1/m1/x", access));
    r = token(client, "grant_type=refresh_token&refresh_token=" + find(r.body, "\"refresh_token\":\"([^\"]*)\""));
    assertEquals(200, r.status, r.body);
    String refreshed = find(r.body, "\"access_token\":\"([^\"]*)\"");
    assertNotEquals(access, refreshed);
    assertEquals(200, get("ws1/m1/x", refreshed));
    assertEquals(401, get("ws1/m1/x", access));
    r = token(client, "grant_type=password&username=bob&password=wrong");
    assertEquals(400, r.status);
    assertTrue(r.body.contains("\"error\":\"invalid_grant\""), r.body);
  }

  @Test
  void wrongClientSecret() throws Exception {
    String[] client = client("AUTH_CODE", "\"p1\"");
    WebApp.Response r = token(new String[] { client[0], "wrong" }, "grant_type=password&username=bob&password=pw");
    assertEquals(401, r.status);
    assertTrue(r.header("Error-Reason").contains("invalid_client"));
  }

  @Test
  void implicitGrantAndDenial() throws Exception {
    String location = approve(client("IMPLICIT", "\"p1\""), "token", "allow_access");
    assertTrue(location.startsWith("http://example.com/cb#token_type=bearer&access_token="), location);
    assertEquals(200, get("ws1/m1/x", find(location, "access_token=([^&]*)")));
    String[] client = client("AUTH_CODE", "\"p1\"");
    assertEquals("http://example.com/cb?error=access_denied&state=s1", approve(client, "code", "deny_access"));
    // a denied client is refused at once from then on
    WebApp.Response r = app.get("ws1/oauth2/auth?response_type=code&client_id=" + client[0], "Cookie", cookie);
    assertEquals("http://example.com/cb?error=access_denied", r.header("Location"));
    assertEquals(400, app.get("ws1/oauth2/auth?response_type=code&client_id=nosuch", "Cookie", cookie).status);
  }

  @Test
  void scopeRules() throws Exception {
    String[] client = client("AUTH_CODE", "\"p1\"");
    String access = find(token(client, "grant_type=password&username=bob&password=pw").body, "\"access_token\":\"([^\"]*)\"");
    // a module of another privilege, a public module, a bad token
    WebApp.Response r = app.get("ws1/m2/x", "Authorization", "Bearer " + access);
    assertEquals(403, r.status);
    assertTrue(r.header("WWW-Authenticate").contains("insufficient_scope"));
    assertEquals(200, get("ws1/m3/x", access));
    assertEquals(200, get("ws1/m3/x", null));
    r = app.get("ws1/m1/x", "Authorization", "Bearer nonsense");
    assertEquals(401, r.status);
    assertTrue(r.header("WWW-Authenticate").contains("invalid_token"));
    // a user may use the scopes of the tenant, a principal without a user is left to other policies
    CompoundPrincipal user = CompoundPrincipal.compound(Principals.user("bob"), new JDBCTenantPrincipal("WS1", 100));
    TenantScopeAuthorizationPolicy policy = new TenantScopeAuthorizationPolicy();
    assertEquals(Access.READ_WRITE, policy.authorize(user, new TenantIdentifier(100, 1)));
    assertEquals(Access.NONE, policy.authorize(user, new TenantIdentifier(200, 1)));
    assertEquals(Access.PRINCIPAL_UNKNOWN,
        policy.authorize(CompoundPrincipal.compound(AnonymousPrincipal.ANONYMOUS, new JDBCTenantPrincipal("WS1", 100)),
            new TenantIdentifier(100, 1)));
  }

  @Test
  void moduleScopeMappings() throws Exception {
    WebApp.Response r = app.get("ws1/oauth2/mappings/scopes/", "Cookie", cookie);
    assertTrue(r.body.contains("\"moduleName\":\"m1\",\"privilegeName\":\"p1\""), r.body);
    String[] client = client("AUTH_CODE", "\"p1\"");
    String access = find(token(client, "grant_type=password&username=bob&password=pw").body, "\"access_token\":\"([^\"]*)\"");
    assertEquals(403, get("ws1/m4/x", access));
    r = app.request("PUT", "ws1/oauth2/mappings/scopes/4", "{\"moduleName\":\"m4\",\"privilegeName\":\"p1\"}", "Cookie", cookie,
        "Content-Type", "application/json");
    assertEquals(200, r.status, r.body);
    assertTrue(app.get("ws1/oauth2/mappings/scopes/4", "Cookie", cookie).body.contains("\"privilegeName\":\"p1\""));
    assertEquals(200, get("ws1/m4/x", access));
    assertEquals(401, app.get("ws1/oauth2/mappings/scopes/").status);
  }
}

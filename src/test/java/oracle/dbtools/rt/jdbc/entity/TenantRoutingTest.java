/*
 * Checks how request paths reach a tenant. Workspace 100, named WS1, gets a module hr/ with a GET
 * ping handler that is reached only under the ws1/ prefix. Bare workspace and pool names redirect
 * to their base with a trailing slash, and an unknown first segment is not found. Tenants.tenant
 * resolves names to a JDBCTenantPrincipal or the shared no-tenant value.
 */
package oracle.dbtools.rt.jdbc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.common.util.AnonymousPrincipal;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.tenants.Tenants;
import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantRoutingTest {
  private static WebApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp();
    app.workspace(100, "WS1");
    // a module only the tenant has
    app.sql("insert into wwv_flow_rt$modules (id, security_group_id, name, uri_prefix, parsing_schema, published)"
            + " values (1, 100, 'm', 'hr/', 'PUBLIC', 'Y')",
        "insert into wwv_flow_rt$templates (id, module_id, security_group_id, pattern) values (1, 1, 100, 'ping')",
        "insert into wwv_flow_rt$handlers (id, template_id, security_group_id, method, source_type, source)"
            + " values (1, 1, 100, 'GET', 'json/query', 'select 1 as one from dual')");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void workspaceBaseWithoutSlashRedirects() throws Exception {
    // 301 to a Location ending in /rest/ws1/, so paths under the base resolve below it.
    WebApp.Response r = app.get("ws1");
    assertEquals(301, r.status);
    assertTrue(r.header("Location").endsWith("/rest/ws1/"), r.header("Location"));
  }

  @Test
  void routedRequestReachesTheTenant() throws Exception {
    // The handler's single row comes back as "one":1.
    WebApp.Response r = app.get("ws1/hr/ping");
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("\"one\":1"), r.body);
    // Without the workspace prefix the same path is 404.
    assertEquals(404, app.get("hr/ping").status);
  }

  @Test
  void unknownFirstSegmentIsNotFound() throws Exception {
    assertEquals(404, app.get("nowhere/hr/ping").status);
  }

  @Test
  void tenantsAreLookedUpByName() {
    CompoundPrincipal anonymous = CompoundPrincipal.compound(AnonymousPrincipal.ANONYMOUS);
    // ws1 finds the tenant stored as WS1 with id 100, and the result compares equal to a new
    // JDBCTenantPrincipal.
    assertEquals(new JDBCTenantPrincipal("WS1", 100), TenantPrincipal.tenant(Tenants.tenant(anonymous, "ws1")));
    // An unknown name gives the very noTenant instance, checked by identity.
    assertSame(TenantPrincipal.noTenant(), TenantPrincipal.tenant(Tenants.tenant(anonymous, "nobody")));
  }

  @Test
  void poolBaseWithoutSlashRedirects() throws Exception {
    // The apex pool name redirects to its base the same way a workspace does.
    WebApp.Response r = app.get("apex");
    assertEquals(301, r.status);
    assertTrue(r.header("Location").endsWith("/rest/apex/"), r.header("Location"));
  }
}

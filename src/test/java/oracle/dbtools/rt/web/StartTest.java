/*
 * Starts the application with its configuration unchanged and checks that an unmapped path answers
 * 404.
 */
package oracle.dbtools.rt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void startsFromWebXmlAndAnswers() throws Exception {
    try (WebApp app = new WebApp()) {
      assertEquals(404, app.get("anything").status);
    }
  }
}

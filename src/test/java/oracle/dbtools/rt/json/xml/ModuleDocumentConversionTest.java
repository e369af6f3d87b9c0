/*
 * Converts module documents between XML and JSON with XMLToJSON and JSONToXML. entity() builds
 * each input from a body and headers, and text() reads the result back as UTF-8. XMLToJSON is set
 * up from ResourceTemplatesProfile, which names the elements that always become arrays and the
 * link path to rewrite using the X-APEX-BASE and X-APEX-PATH headers. The expected strings fix the
 * shape exactly: attributes become @-prefixed keys, text beside attributes becomes #text, and
 * Content-Type changes to match the output.
 */
package oracle.dbtools.rt.json.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProfile;

import org.junit.jupiter.api.Test;

/** The XML and JSON forms of module documents, as ?alt=json converts them each way. */
class ModuleDocumentConversionTest {
  private static final String NS = "http://xmlns.oracle.com/apex/resource-template";

  /**
   * Entities.headers receives names and values in turn.
   */
  private static Entity entity(String body, String... headers) {
    return Entities.entity(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), Entities.headers(headers));
  }

  private static String text(Entity entity) throws IOException {
    return new String(entity.body().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void xmlBecomesJsonAsTheProfileSays() throws IOException {
    XMLToJSON xmlToJson = new XMLToJSON().multipleElements(ResourceTemplatesProfile.MULTIPLE_ELEMENTS)
        .rewritePath(ResourceTemplatesProfile.MODULES_LINK_PATH);
    // The CDATA content comes out as a plain string with its < kept, and the empty etag element
    // becomes an empty string.
    Entity json = xmlToJson.apply(entity("<module xmlns='" + NS + "' name='m'><template pattern='a'><etag/>"
        + "<handler method='GET'><content><![CDATA[select 1 < 2]]></content></handler></template></module>",
        "Content-Type", "application/vnd.oracle.apex+xml", "X-APEX-BASE", "http://h/rest/ws1/", "X-APEX-PATH", "rt/modules/1"));
    assertEquals("application/json", json.headers().header("Content-Type").value());
    // a single template, handler or parameter is still an array; an element of text alone is a string
    assertEquals("{\"module\":{\"@xmlns\":\"" + NS + "\",\"@name\":\"m\",\"template\":[{\"@pattern\":\"a\",\"etag\":\"\","
        + "\"handler\":[{\"@method\":\"GET\",\"content\":\"select 1 < 2\"}]}]}}", text(json));
    // only the profile's links are resolved and ask for JSON
    json = xmlToJson.apply(entity("<modules xmlns='" + NS + "'><link rel='item' href='1'/><other href='2'>t</other></modules>",
        "Content-Type", "application/vnd.oracle.apex+xml", "X-APEX-BASE", "http://h/rest/ws1/", "X-APEX-PATH", "rt/modules/"));
    assertEquals("{\"modules\":{\"@xmlns\":\"" + NS + "\",\"link\":[{\"@rel\":\"item\",\"@href\":"
        + "\"http://h/rest/ws1/rt/modules/1?alt=json\"}],\"other\":{\"@href\":\"2\",\"#text\":\"t\"}}}", text(json));
  }

  @Test
  void jsonBodyBecomesTheMatchingXml() throws IOException {
    // The number 25 becomes page-size="25", plain keys such as method become child elements, and
    // each array item repeats its element; the null member gone is dropped.
    Entity xml = new JSONToXML().apply(entity("{\"module\":{\"@xmlns\":\"" + NS + "\",\"@name\":\"m\",\"@page-size\":25,"
        + "\"template\":[{\"@pattern\":\"a\",\"handler\":[{\"method\":\"GET\"},{\"method\":\"PUT\"}]}],\"gone\":null}}",
        "Content-Type", "application/vnd.oracle.apex+json", "X-APEX-PATH", "rt/modules/1"));
    assertEquals("application/vnd.oracle.apex+xml", xml.headers().header("Content-Type").value());
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><module xmlns=\"" + NS + "\" name=\"m\" page-size=\"25\">"
        + "<template pattern=\"a\"><handler><method>GET</method></handler><handler><method>PUT</method></handler>"
        + "</template></module>", text(xml));
    // plain JSON becomes plain XML, which the module endpoints refuse (415): they take the vendor type only
    xml = new JSONToXML().apply(entity("{\"a\":1}", "Content-Type", "application/json"));
    assertEquals("application/xml", xml.headers().header("Content-Type").value());
  }
}

package oracle.dbtools.rt.resource.templates.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

import org.junit.jupiter.api.Test;

class ResourceModuleReaderTest {
  private final ResourceModuleReader reader = new ResourceModuleReader(new Validator());

  private ResourceModule read(String doc) throws IOException {
    return (ResourceModule) reader.read(null, new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)));
  }

  private static String module(String templates) {
    return "<module xmlns='http://xmlns.oracle.com/apex/resource-template' name='m' uri-prefix='m/'>" + templates
        + "</module>";
  }

  /** The field the 400 Bad Request names. */
  private String rejected(String doc) {
    WebException e = assertThrows(WebException.class, () -> read(doc));
    assertEquals(HttpStatusCode.BAD_REQUEST, e.statusCode());
    return e.reasons().iterator().next().target();
  }

  @Test
  void invalidDocumentsAreRejectedNamingTheField() {
    assertEquals("module", rejected("<module name='m'"));
    assertEquals("name", rejected("<module uri-prefix='m/'/>"));
    assertEquals("page-size", rejected("<module name='m' uri-prefix='m/' page-size='ten'/>"));
    assertEquals("pattern", rejected(module("<template><handler method='GET'><content>x</content></handler></template>")));
    assertEquals("pattern", rejected(module("<template pattern='a/{b'/>")));
    assertEquals("method", rejected(module("<template pattern='a'><handler method='FETCH'><content>x</content></handler></template>")));
    assertEquals("content", rejected(module("<template pattern='a'><handler method='GET'/></template>")));
    assertEquals("type", rejected(module(
        "<template pattern='a'><handler method='GET'><content>x</content><parameter name='p' type='date'/></handler></template>")));
  }

  /** The JSON form without "@" members gives child elements: they are read as the attributes are. */
  @Test
  void valuesMayBeAttributesOrChildElements() throws IOException {
    ResourceModule m = read("<module><name>m</name><uri-prefix>m/</uri-prefix><origins-allowed>http://a, http://b</origins-allowed>"
        + "<template><pattern>emp/{id}</pattern><priority>2</priority><etag><content>select 1 from dual</content></etag>"
        + "<handler method='get' security-constraint='secure'><content>select :e from dual</content><accept>text/csv</accept>"
        + "<parameter name='id' aliasing='e' type='int' access='out' source='header'/></handler></template></module>");
    assertEquals("[http://a, http://b]", m.originsAllowed().toString());
    ResourceTemplate t = m.templates().get(0);
    assertEquals("emp/{id}", t.uriTemplate().toString());
    assertEquals(2, ResourceModuleWriter.priority(t));
    assertEquals(ResourceTemplate.ETagType.QUERY, t.etagType());
    ResourceHandler h = m.handlers(t).get(0);
    assertEquals("GET", h.method());
    assertEquals(SecurityConstraint.SECURE, h.securityConstraint());
    assertArrayEquals(new String[] {"text/csv"}, h.acceptableTypes());
    ResourceParameter p = h.parameters()[0];
    assertEquals("e", p.bindName());
    assertEquals(Long.class, p.primitiveType());
    assertEquals(ParameterAccess.OUT, p.access());
    assertEquals(ResourceParameter.Kind.HEADER, p.kind());
  }
}

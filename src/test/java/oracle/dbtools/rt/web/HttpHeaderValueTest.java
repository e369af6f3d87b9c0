package oracle.dbtools.rt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.common.util.AssociativeArray;

import org.junit.jupiter.api.Test;

/** The parameters of a header value, as the Accept header's formatting parameters are read. */
class HttpHeaderValueTest {
  @Test
  void quotedStringsAndExtendedParameters() {
    // escapes that shorten the text, and an escaped backslash before the closing quote
    AssociativeArray<CharSequence, CharSequence> p = HttpHeaderValue.parse("application/json; a=\"\\x\\y\\z\"; b=\"c\\\\\"; pretty=1")
        .asAssociatveArray();
    assertEquals("xyz", p.get("a").toString());
    assertEquals("c\\", p.get("b").toString());
    assertEquals("1", p.get("pretty").toString());
    // the extended form is preferred to the plain one
    String pretty = HttpHeaderValue.parse("x; pretty*=UTF-8''true; pretty=false").asAssociatveArray().get("pretty").toString();
    assertTrue(pretty.endsWith("true"), pretty);
  }
}

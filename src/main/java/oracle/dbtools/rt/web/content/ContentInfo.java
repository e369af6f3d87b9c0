/*
 * A static resource that a request path resolved to: where it is, the security it needs and its media type.
 */
package oracle.dbtools.rt.web.content;

import java.net.URI;

import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.web.ContentType;

class ContentInfo {
  ContentInfo(URI uri, SecurityConfig security, ContentType contentType) {
    this.uri = uri;
    this.security = security;
    this.contentType = contentType;
  }

  URI uri() {
    return uri;
  }

  SecurityConfig security() {
    return security;
  }

  @Override
  public String toString() {
    return uri + " " + contentType;
  }

  private final URI uri;
  private final SecurityConfig security;
  private final ContentType contentType;
}

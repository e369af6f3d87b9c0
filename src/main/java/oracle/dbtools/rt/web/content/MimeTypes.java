/*
 * Resolves a content type from a path through the shared mapping, returning null instead of the
 * library's unknown type so callers choose their own default.
 */
package oracle.dbtools.rt.web.content;

import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.rt.web.ContentType;

public class MimeTypes {
  public static ContentType get(String path) {
    ContentType match = null;
    // Resolve mime type using DBTools mapping
    String text = ContentTypes.INSTANCE.contentTypeForPath(path).mediaType();
    if (!ContentTypes.UNKNOWN.mediaType().equals(text)) {
      match = ContentType.contentType(text);
    }
    return match;
  }
}

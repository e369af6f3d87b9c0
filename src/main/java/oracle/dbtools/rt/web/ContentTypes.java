// Well-known media types and groups of them.
package oracle.dbtools.rt.web;

public final class ContentTypes {
    public static final ContentType HTML = ContentType.contentType("text/html");
    public static final ContentType XHTML = ContentType.contentType("application/xhtml+xml");
    /** HTML written by the workspace applications, with their own markup, for the transcoders to turn into HTML or JSON. */
    public static final ContentType APEX_HTML = ContentType.contentType("application/vnd.oracle.apex+html");
    public static final ContentType JSON = ContentType.contentType("application/json");
    public static final ContentType XML = ContentType.contentType("application/xml");

    public static final ContentType[] HTML_TYPES = { HTML, XHTML };
    public static final ContentType[] JSON_TYPES = { JSON, ContentType.contentType("application/*+json") };
    public static final ContentType[] XML_TYPES = { XML, ContentType.contentType("text/xml"),
            ContentType.contentType("application/*+xml") };

    private ContentTypes() {
    }
}

// Standard HTTP header names; each constant reads as its header name.
package oracle.dbtools.rt.web;

/**
 * The constants are CharSequences, so a constant can be passed directly wherever a header name is
 * wanted, as in header(HttpHeader.CONTENT_TYPE). Each CharSequence method delegates to the header
 * text.
 */
public enum HttpHeader implements CharSequence {
    ALLOW("Allow"),
    AUTHORIZATION("Authorization"),
    CONTENT_LENGTH("Content-Length"),
    CONTENT_TYPE("Content-Type"),
    COOKIE("Cookie"),
    ETAG("ETag"),
    IF_MATCH("If-Match"),
    IF_NONE_MATCH("If-None-Match"),
    LOCATION("Location"),
    SET_COOKIE("Set-Cookie");

    HttpHeader(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    /** True if the name is this header's, ignoring case. */
    public boolean matches(CharSequence name) {
        // Null never matches. The whole name is compared, so "content-type" matches CONTENT_TYPE
        // but "Content-Type-X" does not.
        return name != null && text.equalsIgnoreCase(name.toString());
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}

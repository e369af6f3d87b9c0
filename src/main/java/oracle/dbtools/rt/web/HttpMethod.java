// HTTP method names; a class rather than an enum so that HttpMethod.GET.equals("get") holds.
package oracle.dbtools.rt.web;

import java.util.Locale;

public final class HttpMethod implements CharSequence {
    public static final HttpMethod DELETE = new HttpMethod("DELETE");
    public static final HttpMethod GET = new HttpMethod("GET");
    public static final HttpMethod HEAD = new HttpMethod("HEAD");
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS");
    public static final HttpMethod POST = new HttpMethod("POST");
    public static final HttpMethod PUT = new HttpMethod("PUT");

    private HttpMethod(String method) {
        this.method = method;
    }

    public String method() {
        return method;
    }

    /** True for a CharSequence (a String or another HttpMethod) of the same name, ignoring case. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CharSequence && method.equalsIgnoreCase(obj.toString());
    }

    @Override
    public int hashCode() {
        return method.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public char charAt(int index) {
        return method.charAt(index);
    }

    @Override
    public int length() {
        return method.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return method.subSequence(start, end);
    }

    @Override
    public String toString() {
        return method;
    }

    private final String method;
}

// HTTP method names; a class rather than an enum so that HttpMethod.GET.equals("get") holds.
package oracle.dbtools.rt.web;

import java.util.Locale;

import oracle.dbtools.common.util.CharSequenceMixin;

public final class HttpMethod extends CharSequenceMixin {
    public static final HttpMethod DELETE = new HttpMethod("DELETE");
    public static final HttpMethod GET = new HttpMethod("GET");
    public static final HttpMethod HEAD = new HttpMethod("HEAD");
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS");
    public static final HttpMethod POST = new HttpMethod("POST");
    public static final HttpMethod PUT = new HttpMethod("PUT");

    private HttpMethod(String method) {
        super(method);
    }

    public String method() {
        return toString();
    }

    /** True for a CharSequence (a String or another HttpMethod) of the same name, ignoring case. */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CharSequence && toString().equalsIgnoreCase(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().toUpperCase(Locale.ROOT).hashCode();
    }
}

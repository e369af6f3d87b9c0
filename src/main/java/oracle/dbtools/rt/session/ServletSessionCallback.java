// A callback asking the handler for an attribute of the request's HTTP session.
package oracle.dbtools.rt.session;

import javax.security.auth.callback.Callback;

public class ServletSessionCallback implements Callback {

    public ServletSessionCallback(final String name) {
        this.name = name;
    }

    public Object getAttribute() {
        return attribute;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(final Object attribute) {
        this.attribute = attribute;
    }

    private Object attribute;
    private final String name;
}

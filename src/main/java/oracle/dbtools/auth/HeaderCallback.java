// A callback asking the handler for the value of one request header.
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

public class HeaderCallback implements Callback {

    public HeaderCallback(final CharSequence name) {
        this.name = name.toString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    private final String name;
    private String value;
}

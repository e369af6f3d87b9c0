// A callback asking the handler for the servlet request being authenticated.
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestCallback implements Callback {

    public HttpServletRequestCallback() {
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(final HttpServletRequest request) {
        this.request = request;
    }

    private HttpServletRequest request;
}

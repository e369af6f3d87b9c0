// A callback asking the handler for every header of the request.
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.MultiAssociativeArray;

public class AllHeadersCallback implements Callback {

    public AllHeadersCallback() {
    }

    public MultiAssociativeArray<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(final MultiAssociativeArray<String, String> headers) {
        this.headers = headers;
    }

    private MultiAssociativeArray<String, String> headers;
}

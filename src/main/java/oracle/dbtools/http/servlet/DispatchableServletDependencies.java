// What every dispatchable servlet is built with: its log and the request helpers.
package oracle.dbtools.http.servlet;

import javax.inject.Inject;

import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.util.Log;

public class DispatchableServletDependencies {

    /**
     * Servlets receive their request helpers through this object instead of each taking them
     * directly.
     */
    @Inject
    public DispatchableServletDependencies(HttpRequests requests) {
        this.requests = requests;
    }

    public oracle.dbtools.plugin.api.logging.Log log() {
        return log;
    }

    public HttpRequests requests() {
        return requests;
    }

    private final HttpRequests requests;
    /**
     * Created once per instance under DispatchableServlet's name, so every servlet built from
     * these dependencies logs under that one name, whatever its own class.
     */
    private final oracle.dbtools.plugin.api.logging.Log log = new LegacyLoggingAdaptor(
            Log.get(DispatchableServlet.class));
}

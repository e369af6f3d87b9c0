// Base of the dispatchable servlets: keeps the request helpers of its dependencies.
package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServlet;

public abstract class DispatchableServletBase extends HttpServlet {

    protected DispatchableServletBase(DispatchableServletDependencies deps) {
        this.requests = deps.requests();
    }

    protected final transient HttpRequests requests;

    private static final long serialVersionUID = 1L;
}

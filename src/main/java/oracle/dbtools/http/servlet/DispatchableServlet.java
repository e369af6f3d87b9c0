// A servlet that scores how well it can handle a request; the entry point hands the request to the best one.
package oracle.dbtools.http.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;

public interface DispatchableServlet extends Servlet {
    /** The score for the request, or DispatchScore.CANNOT_DISPATCH. */
    DispatchScore canDispatch(ServletRequest request);
}

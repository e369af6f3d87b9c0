// The front servlet: asks each DispatchableServlet of the application context how well it can handle the request,
// puts the best score in the request attribute oracle.dbtools.http.servlet.dispatch.score and hands the request to
// that servlet. With no servlet able to handle it the request fails with 404 and the reason "url".
package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Injector;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.jdbc.DatabaseConnectionFilter;

/**
 * Scores every cached dispatchable servlet for each request and hands it to the best one. init
 * must run first, because until then the list is empty and every request fails with 404.
 */
public class EntryPointServlet extends GenericServlet {

    public EntryPointServlet() {
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servlets = servlets(config);
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // The connection info is applied before scoring, so each canDispatch sees the same wrapped
        // request that the chosen servlet is later given.
        HttpServletRequest req = DatabaseConnectionFilter.applyDatabaseConnectionInfo((HttpServletRequest) request);
        DispatchableServlet best = null;
        DispatchScore bestScore = null;
        for (DispatchableServlet servlet : servlets) {
            DispatchScore score = servlet.canDispatch(req);
            // A score counts only when it is non-null, not CANNOT_DISPATCH and not negative.
            // Strictly greater means a tie keeps the earlier servlet: with scores 5, 7 and 7, the
            // second servlet wins.
            if (score != null && score != DispatchScore.CANNOT_DISPATCH && score.score() >= 0
                    && (bestScore == null || score.score() > bestScore.score())) {
                best = servlet;
                bestScore = score;
            }
        }
        if (best == null) {
            // A 404 with no cause and the single reason target "url".
            throw new ServletResponseException(HttpServletResponse.SC_NOT_FOUND, null, Collections.singletonList(Reason.reason("url",
                    new TranslatableMessage(ResourceTemplateMessages.class, "EntryPointServlet.0",
                            "No resource is mapped to the request URL"))));
        }
        // Set before service so that the chosen servlet can read the score it won with.
        req.setAttribute(DISPATCH_SCORE, bestScore);
        best.service(req, response);
    }

    /** The dispatchable servlets of the application context, created and initialised once, highest priority first. */
    private static List<DispatchableServlet> servlets(ServletConfig config) {
        ServletContext context = config.getServletContext();
        Object app = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        // Without an ApplicationContext in the servlet context there are no servlets, and every
        // request gets a 404.
        if (!(app instanceof ApplicationContext)) {
            return Collections.emptyList();
        }
        Injector injector = ((ApplicationContext) app).services();
        // Locking on the class means entry points sharing a context build the list only once. The
        // cache is reused only when it was built by the same injector; a different injector builds
        // a fresh list that replaces it.
        synchronized (EntryPointServlet.class) {
            Object cached = context.getAttribute(SERVLETS);
            if (cached instanceof Dispatchables && ((Dispatchables) cached).injector == injector) {
                return ((Dispatchables) cached).servlets;
            }
            List<DispatchableServlet> servlets = new ArrayList<>();
            for (Class<?> c : injector.provided()) {
                if (DispatchableServlet.class.isAssignableFrom(c)) {
                    try {
                        DispatchableServlet servlet = (DispatchableServlet) injector.instance(c);
                        servlet.init(config);
                        servlets.add(servlet);
                    } catch (RuntimeException | ServletException e) {
                        LOG.severe(e);
                    }
                }
            }
            context.setAttribute(SERVLETS, new Dispatchables(injector, servlets));
            return servlets;
        }
    }

    /**
     * Ties the cached list to the injector that built it, so that a cache left by another injector
     * is detected; the list is read-only so callers cannot change the shared cache.
     */
    private static final class Dispatchables {
        Dispatchables(Injector injector, List<DispatchableServlet> servlets) {
            this.injector = injector;
            this.servlets = Collections.unmodifiableList(servlets);
        }

        final Injector injector;
        final List<DispatchableServlet> servlets;
    }

    /**
     * Transient, so it is not serialised; starting empty means service before init finds no
     * servlet instead of failing on null.
     */
    private transient List<DispatchableServlet> servlets = Collections.emptyList();

    /** The request attribute that holds the chosen servlet's DispatchScore. */
    public static final String DISPATCH_SCORE = "oracle.dbtools.http.servlet.dispatch.score";

    /**
     * The servlet context attribute under which the built list is cached and shared.
     */
    private static final String SERVLETS = EntryPointServlet.class.getName() + ".servlets";
    private static final Log LOG = Log.get(EntryPointServlet.class);
    private static final long serialVersionUID = 1L;
}

/*
 * Entry servlet that prepares each request and hands it to a fresh EntryPointServlet. Before
 * dispatch it sets a default character encoding, normalises the request, attaches an ECID
 * principal and applies the ForceSecure HTTPS wrapping. It also wraps the response for absolute
 * Location headers, resets resource tracking and opens a diagnostic context. Every Throwable from
 * dispatch, including the redirect made for a missing trailing slash, is rendered by
 * ErrorPageRenderer. Resource leaks are dumped and the request timer stopped in finally blocks.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.db.InvalidBaseException;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.ecid.ECIDPrincipals;
import oracle.dbtools.common.logging.LegacyLoggingAdaptor;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimersProvider;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorPageRenderer;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.rt.ResourceTemplateMessages;

public class HttpEndpointBase extends HttpServlet {
    public HttpEndpointBase() {
        conf = GlobalConfiguration.globalConfiguration();
    }
    
    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse servletResponse) throws ServletException, IOException {
        ExecutionTiming timer = REQUEST_TIMER.start();
        try {

            // The encoding has to be set before any parameter or body is read, otherwise the
            // servlet container ignores it.
            if( request.getCharacterEncoding() == null ) {
                request.setCharacterEncoding(Text.defaultEncoding());
            }
            request = new NormalizedHttpServletRequest(request);

            ECIDPrincipals.ecidPrincipal(request, true);
            
            request = ForceSecure.instance().apply(request);
            
            // The response wrapper is built from the request after HTTPS wrapping, so it sees the
            // forced scheme.
            servletResponse = AbsoluteLocationHeader.apply(request, servletResponse);
            
            ResourceTracker.reset();
            try {
                diagnostics().diagnosticContext(request, true);
                
                try {
                    try {
                        dispatchableServices(request, servletResponse);
                    }
                    catch(InvalidBaseException e) {
                        debug(request, "Request URL is missing trailing slash, doing permanent redirect to correct location");

                        // This exception is thrown inside the outer try, so the 301 reaches the
                        // client through the error renderer below, pointing at the corrected base.
                        throw new RedirectException(HttpStatusCode.MOVED_PERMANENTLY, e.correctBase());
                    }
                }
                catch( Throwable e ) {
                    Throwable t = e;
                    // A malformed URL is reported as a bad request against the "url" reason rather
                    // than as a general error.
                    if (e instanceof URIs.IllegalURIException) {
                        t = new BadRequestException(t, Reason.reason("url", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.1", "")));
                    }
                    ErrorPageRenderer renderer = new ErrorPageRenderer(log, conf, "", t);
                    
                    renderer.service(request, servletResponse);
                }
            }
            finally {
                // Runs even when rendering fails, so tracked resources are reported for every
                // request.
                ResourceTracker.dumpAndClearLeaks();
            }
        }
        finally {
            timer.stop();
        }
    }

    private void debug(HttpServletRequest request, CharSequence msg) {
        diagnosticContext(request).log(msg);
    }
    
    /**
     * Falls back to the disabled context when the Diagnostics service cannot be acquired, so debug
     * logging cannot itself throw.
     */
    private DiagnosticContext diagnosticContext(HttpServletRequest req) {
        try {
            Diagnostics diagnostics = ServiceLocator.acquire(Diagnostics.class);
            return diagnostics.diagnosticContext(req);
        }
        catch( Throwable t ) {
            log.fine(t);
        }

        return DiagnosticContext.DISABLED;
    }
    
    private final Diagnostics diagnostics() {
        return ServiceLocator.acquire(Diagnostics.class);
    }

    private void dispatchableServices(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A new EntryPointServlet is built and initialised with this servlet's config for every
        // request, so no dispatcher state carries over between requests.
        Servlet servlet = new EntryPointServlet();
        servlet.init(getServletConfig());
        servlet.service(request, response);
    }
    
    private final Configuration conf;
    private final oracle.dbtools.plugin.api.logging.Log log = new LegacyLoggingAdaptor(LOG);


    private static final ExecutionTimersProvider TIMERS = new ExecutionTimersProvider();
    private static final Log LOG = Log.get(HttpEndpointBase.class);
    private static final ExecutionTimer REQUEST_TIMER = TIMERS.timer("request").build();

    private static final long serialVersionUID = 1L;
}

/*
 * Decides per servlet request whether it should be treated as HTTPS and, if so, wraps it so that
 * the scheme, port, isSecure and request URL all report HTTPS. Two settings from the "defaults"
 * configuration drive the decision, pushed in by a listener. security.forceHTTPS marks every
 * request. security.httpsHeaderCheck, written as "Name: value", marks requests whose header has
 * that value. One shared instance holds the settings; setup must register its listener before
 * settings take effect, and teardown clears the force flag and unregisters it.
 */
package oracle.dbtools.rt.web;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.config.ConfigurationEventListener;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.conf.Configuration;

class ForceSecure {

    protected ForceSecure() {
    }

    /**
     * Requests that do not qualify are returned untouched, so callers can always use the result in
     * place of the argument.
     */
    final HttpServletRequest apply(HttpServletRequest req) {
        if( requiresHttps(req) ) {
            URI httpsRequestUri = httpsRequestUri(req);
            return new ForceHttpsRequest(httpsRequestUri, req);
        }

        return req;
    }

    void setup(ConfigurationsProvider provider) {
        provider.addListener("defaults", LISTENER);
    }

    void teardown(ConfigurationsProvider provider) {
        forceHttps = false;
        
        provider.removeListener(LISTENER);
    }
    
    /**
     * forceHttps wins over the header check. Otherwise both name and value must be non-empty, and
     * the incoming header is trimmed and compared case-sensitively. For example, the setting
     * "X-Proto: https" matches a header value " https " but not "HTTPS". A missing header yields
     * false.
     */
    private boolean requiresHttps(HttpServletRequest req) {
        if (forceHttps ) {
            return true;
        }
        
        if( !NullOrEmpty.nullOrEmpty(httpsHeaderName) && !NullOrEmpty.nullOrEmpty(httpsHeaderValue) ) {
            String expectedValue = httpsHeaderValue;
            String actualValue = req.getHeader(httpsHeaderName);
            if( !NullOrEmpty.nullOrEmpty(actualValue) ) {
                return expectedValue.equals(actualValue.trim());
            }
        }

        return false;
    }

    static ForceSecure instance() {
        return INSTANCE;
    }

    /**
     * Port -1 leaves the port out of the URI, and the query is left out too, so the result carries
     * only https, the server name and the path. The request path is decoded first because the
     * multi-argument URI constructor quotes illegal characters itself, which avoids double
     * encoding.
     */
    private static URI httpsRequestUri(HttpServletRequest req) {
        try {
            return new URI(HTTPS_SCHEME, null, req.getServerName(), -1, URLEncoding.decode(req.getRequestURI()), null, null);
        }
        catch( URISyntaxException e ) {
            throw URIs.illegalUri(e);
        }
    }
    
    /**
     * Splits at the first colon and trims both sides: "X-Proto: https" gives ("X-Proto", "https").
     * With no colon, or a colon as the last character, it gives the (null, null) pair, which
     * disables the check. "X:  " gives an empty value, which requiresHttps then ignores.
     */
    private static Pair<String, String> parseHttpsHeaderCheck(String text) {
        Pair<String, String> result = NO_HTTPS_HEADER_CHECK;
        if( !NullOrEmpty.nullOrEmpty(text) ) {
            int colon = text.indexOf(":");
            if( colon != -1 && colon < text.length() - 1 ) {
                String name = text.substring(0, colon).trim();
                String value = text.substring(colon + 1).trim();
                
                return Pair.pair(name, value);
            }
        }
        
        return result;
    }
    
    private final class ConfigurationChanged implements ConfigurationEventListener {
        @Override
        public void configurationChanged(String name, Configuration newConf) {
            // Each change reloads all three fields from the new configuration, so removing a
            // setting turns its check off again.
            forceHttps = PrimitiveTypes.valueOf(newConf.get("security.forceHTTPS", "false"), Boolean.class);
            if( forceHttps ) {
                LOG.info("All requests are being treated as HTTPS requests");
            }
            
            Pair<String, String> httpsHeaderCheck = parseHttpsHeaderCheck(newConf.get("security.httpsHeaderCheck"));
            httpsHeaderName = httpsHeaderCheck.first();
            httpsHeaderValue = httpsHeaderCheck.second();
            if( !NullOrEmpty.nullOrEmpty(httpsHeaderName) ) {
                // Both settings may be stored, but requiresHttps returns early on forceHttps, so
                // the header check then has no effect.
                if( forceHttps ) {
                    LOG.warning("security.forceHTTPS is enabled, and security.httpsHeaderCheck is also enabled, this is not permitted. "
                        + "security.httpsHeaderCheck value will "
                        + " be ignored, please fix your configuration.");
                }
                else {
                    LOG.info("Requests containing the header: <" + httpsHeaderName + ": " + httpsHeaderValue + "> will be treated as HTTPS requests");
                }
            }

        }

        @Override
        public void configurationRemoved(String name) {
        }
    }
    
    private static class ForceHttpsRequest extends HttpServletRequestWrapper {
        ForceHttpsRequest(URI requestUri, HttpServletRequest request) {
            super(request);
            this.requestUri = requestUri;
        }

        /**
         * Equality and hash code defer to the wrapped request, so two wrappers of the same request
         * compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if( obj instanceof ForceHttpsRequest ) {
                ForceHttpsRequest other = (ForceHttpsRequest)obj;
                return getRequest().equals(other.getRequest()); 
            }
            else {
                return false;
            }
        }

        @Override
        public StringBuffer getRequestURL() {
            return new StringBuffer(requestUri.toString());
        }

        @Override
        public String getScheme() {
            return HTTPS_SCHEME;
        }

        @Override
        public int getServerPort() {
            // The port is fixed at 443, whatever port the request actually arrived on.
            return HTTPS_PORT;
        }

        @Override
        public int hashCode() {
            return getRequest().hashCode();
        }

        @Override
        public boolean isSecure() {
            return true;
        }

        @Override
        public String toString() {
            return getRequest().toString();
        }

        private final URI requestUri;
    }

    private boolean forceHttps = false;
    private String httpsHeaderName = null;
    private String httpsHeaderValue = null;
    private final ConfigurationEventListener LISTENER = new ConfigurationChanged();

    private static final ForceSecure INSTANCE = new ForceSecure();
    private static final Log LOG = Log.get(ForceSecure.class);
    private static final int HTTPS_PORT = 443;
    private static final String HTTPS_SCHEME = "https";
    private static final Pair<String, String> NO_HTTPS_HEADER_CHECK = Pair.pair(null, null);
}

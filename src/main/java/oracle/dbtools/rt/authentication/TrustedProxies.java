/*
 * Reads the comma-delimited security.trustedProxies setting from global configuration into a list,
 * which is empty when no global configuration exists. Proxy-Remote-User is named as the default
 * header.
 */
package oracle.dbtools.rt.authentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Text;

class TrustedProxies {
    
    static List<String> trustedProxies() {
        List<String> proxies = new ArrayList<String>();
        if (GlobalConfiguration.globalConfiguration().exists()) {
            final String trusted = GlobalConfiguration.globalConfiguration().get("security.trustedProxies");
            proxies = trustedProxies(trusted);
        }
        return proxies;
    }
    
    /**
     * Returns a fixed-size list backed by the array from Text.commaDelimited.
     */
    static List<String> trustedProxies(String trusted) {
        return Arrays.asList(Text.commaDelimited(trusted));
    }

    static String defaultHeader() {
        return SSO_USER;
    }

    private static final String SSO_USER = "Proxy-Remote-User";
}

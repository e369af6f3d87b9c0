// Gives the execution context id (ECID) of a request, creating it if the request has none yet.
package oracle.dbtools.http.ecid;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECIDPrincipals;

public class ECIDs {

    @Inject
    public ECIDs() {
    }

    public String ecid(HttpServletRequest request) {
        return ECIDPrincipals.ecidPrincipal(request, true).getName();
    }
}

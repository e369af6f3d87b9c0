// Gives a request, or a set of principals, its execution context id.
package oracle.dbtools.common.ecid;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.CompoundPrincipal;

public final class ECIDPrincipals {

    private ECIDPrincipals() {
    }

    /** The request's ECID principal, created and kept in the request if it has none and create is true; else null. */
    public static ECIDPrincipal ecidPrincipal(HttpServletRequest request, boolean create) {
        Object existing = request.getAttribute(ATTRIBUTE);
        if (existing instanceof ECIDPrincipal) {
            return (ECIDPrincipal) existing;
        }
        if (!create) {
            return null;
        }
        ECIDPrincipal ecid = new ECIDPrincipal(newEcid());
        request.setAttribute(ATTRIBUTE, ecid);
        return ecid;
    }

    /** The principals with a new ECID principal in place of any they hold. */
    public static CompoundPrincipal ecidPrincipal(CompoundPrincipal principal) {
        return principal.replace(ECIDPrincipal.class, new ECIDPrincipal(newEcid()));
    }

    private static String newEcid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static final String ATTRIBUTE = ECIDPrincipal.class.getName();
}

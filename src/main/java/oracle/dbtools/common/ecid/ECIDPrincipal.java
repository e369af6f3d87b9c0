// The execution context id of a request, as a principal.
package oracle.dbtools.common.ecid;

import java.io.Serializable;
import java.security.Principal;

public final class ECIDPrincipal implements Principal, Serializable {

    public ECIDPrincipal(String ecid) {
        this.ecid = ecid;
    }

    @Override
    public String getName() {
        return ecid;
    }

    @Override
    public boolean equals(Object o) {
        // Principals are equal when their ids are equal, and two null ids count as equal; hashCode
        // follows the same rule, so a null id hashes to 0.
        return o instanceof ECIDPrincipal && java.util.Objects.equals(((ECIDPrincipal) o).ecid, ecid);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(ecid);
    }

    @Override
    public String toString() {
        // Unlike getName, which returns the bare id, this adds an "ECID: " prefix.
        return "ECID: " + ecid;
    }

    private final String ecid;
    private static final long serialVersionUID = 1L;
}

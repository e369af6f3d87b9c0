// A callback asking the handler for the id of the privilege that protects the requested resource.
package oracle.dbtools.rt.authorization;

import javax.security.auth.callback.Callback;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public class PrivilegeIdCallback implements Callback {

    public PrivilegeIdCallback() {
    }

    public TenantIdentifier getPrivilegeId() {
        return privilegeId;
    }

    public void setPrivilegeId(final TenantIdentifier privilegeId) {
        this.privilegeId = privilegeId;
    }

    private TenantIdentifier privilegeId;
}

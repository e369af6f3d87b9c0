// Whether cross-origin requests are allowed for a resource.
package oracle.dbtools.plugin.api.http.annotations;

public enum CrossOriginSharingPolicy {
    ALLOW, DENY
}

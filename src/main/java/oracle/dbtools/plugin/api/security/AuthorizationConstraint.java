// An extra authorization rule the hosting environment may supply for every resource.
package oracle.dbtools.plugin.api.security;

public interface AuthorizationConstraint {
}

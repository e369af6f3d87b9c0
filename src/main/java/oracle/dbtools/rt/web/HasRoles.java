// A principal that can answer role membership itself.
package oracle.dbtools.rt.web;

public interface HasRoles {
    boolean isInRole(String role);
}

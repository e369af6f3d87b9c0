// The transport and authentication a resource requires.
package oracle.dbtools.rt.web;

public enum SecurityConstraint {
    NONE, SECURE, AUTHENTICATED, SECURE_AND_AUTHENTICATED
}

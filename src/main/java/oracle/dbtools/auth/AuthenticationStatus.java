// The outcome of an authentication attempt.
package oracle.dbtools.auth;

public enum AuthenticationStatus {
    /** The credentials were checked and accepted */
    VALID,
    /** The credentials were checked and rejected */
    INVALID,
    /** The user is known, but may not access the resource */
    NOT_AUTHORIZED,
    /** No credentials this authenticator knows were presented */
    UNKNOWN,
    /** The resource needs no authentication */
    PUBLIC_RESOURCE
}

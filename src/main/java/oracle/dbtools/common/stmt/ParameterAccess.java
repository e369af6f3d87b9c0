// The direction of a statement's bind parameter.
package oracle.dbtools.common.stmt;

public enum ParameterAccess {
    /** A value passed to the database. */
    IN,
    /** A value the database hands back after the call. */
    OUT
}

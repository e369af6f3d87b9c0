// Throwable helpers.
package oracle.dbtools.common.util;

public final class Throwables {

    private Throwables() {
    }

    /** The stack trace as printed by printStackTrace. */
    public static String stackTrace(Throwable t) {
        return com.google.common.base.Throwables.getStackTraceAsString(t);
    }
}

// The logging facade that plugin-style classes write to; implementations supply isLoggable and log.
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

public interface Log {
    Level INFO = Level.INFO;

    boolean isLoggable(Level level);

    /** Writes a message and/or a throwable (either may be null) at the level. */
    void log(Level level, String msg, Throwable t);

    default void severe(Throwable t) {
        log(Level.SEVERE, t.getMessage(), t);
    }

    default void warning(String msg) {
        log(Level.WARNING, msg, null);
    }

    default void warning(Throwable t) {
        log(Level.WARNING, t.getMessage(), t);
    }

    default void info(String msg) {
        log(Level.INFO, msg, null);
    }

    default void fine(String msg) {
        log(Level.FINE, msg, null);
    }

    default void fine(Throwable t) {
        log(Level.FINE, t.getMessage(), t);
    }

    default void finest(String msg) {
        log(Level.FINEST, msg, null);
    }

    default void finest(Throwable t) {
        log(Level.FINEST, t.getMessage(), t);
    }
}

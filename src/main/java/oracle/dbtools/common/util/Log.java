// The project's logging facade over java.util.logging, one logger per class.
package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    public static Log get(Class<?> type) {
        // Each call makes a new Log, but Logger.getLogger hands back the same logger for the same
        // name, so all Logs for one class share its level and handlers.
        return new Log(type.getName());
    }

    private Log(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void finest(String message) {
        log(Level.FINEST, message, null);
    }

    public void finest(Throwable t) {
        log(Level.FINEST, t);
    }

    public void fine(String message) {
        log(Level.FINE, message, null);
    }

    public void fine(Throwable t) {
        log(Level.FINE, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(Throwable t) {
        log(Level.INFO, t);
    }

    public void warning(String message) {
        log(Level.WARNING, message, null);
    }

    public void warning(Throwable t) {
        log(Level.WARNING, t);
    }

    public void severe(String message) {
        log(Level.SEVERE, message, null);
    }

    public void severe(Throwable t) {
        log(Level.SEVERE, t);
    }

    /** Shows the text to the user of the command line. */
    public void console(String text) {
        // Bypasses the logger and its level entirely, and flushes so the text shows at once.
        System.out.println(text);
        System.out.flush();
    }

    private void log(Level level, Throwable t) {
        // The throwable's message becomes the log text; a null message turns into the text "null",
        // while a null throwable logs a null message.
        log(level, t == null ? null : String.valueOf(t.getMessage()), t);
    }

    private void log(Level level, String message, Throwable t) {
        if (logger.isLoggable(level)) {
            // Giving the name explicitly as the source class makes records name the class the Log
            // was made for rather than Log itself; the method is left null.
            logger.logp(level, name, null, message, t);
        }
    }

    private final String name;
    private final Logger logger;
}

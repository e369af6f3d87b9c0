// Lets code that writes to the plugin Log interface write to a common.util.Log.
package oracle.dbtools.common.logging;

import java.util.logging.Level;

import oracle.dbtools.common.util.Log;

public class LegacyLoggingAdaptor implements oracle.dbtools.plugin.api.logging.Log {

    public LegacyLoggingAdaptor(Log log) {
        this.log = log;
    }

    @Override
    public boolean isLoggable(Level level) {
        return log.isLoggable(level);
    }

    @Override
    public void log(Level level, String msg, Throwable t) {
        // Levels are banded by int value, so a custom level lands on the nearest standard level at
        // or below it; for example CONFIG (700) is under INFO (800) but at least FINE (500), so it
        // goes to fine.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            // When a throwable is given, only it is logged and msg is dropped; this holds in every
            // band below.
            if (t != null) {
                log.severe(t);
            } else {
                log.severe(msg);
            }
        } else if (value >= Level.WARNING.intValue()) {
            if (t != null) {
                log.warning(t);
            } else {
                log.warning(msg);
            }
        } else if (value >= Level.INFO.intValue()) {
            if (t != null) {
                log.info(t);
            } else {
                log.info(msg);
            }
        } else if (value >= Level.FINE.intValue()) {
            if (t != null) {
                log.fine(t);
            } else {
                log.fine(msg);
            }
        } else if (t != null) {
            log.finest(t);
        } else {
            log.finest(msg);
        }
    }

    private final Log log;
}

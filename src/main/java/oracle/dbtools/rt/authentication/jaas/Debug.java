/*
 * Routes JAAS debug output to the class logger at fine level through one shared instance.
 */
package oracle.dbtools.rt.authentication.jaas;

import oracle.dbtools.common.util.Log;

/**
 * Debug writer
 */
class Debug {

    private Debug() {
    }

    public static Debug getInstance(String name) {
        // The name is ignored, so every caller gets the same instance.
        return INSTANCE;
    }

    public void println(String s) {
        LOG.fine(s);
    }

    private static final Debug INSTANCE = new Debug();
    private static final Log LOG = Log.get(Debug.class);
}

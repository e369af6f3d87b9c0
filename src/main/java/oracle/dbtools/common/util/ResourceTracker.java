// Leak diagnostics: while set up, resources passed to track() are remembered per thread until
// Closeables closes them; dumpAndClearLeaks() logs those still open and forgets them.
package oracle.dbtools.common.util;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ResourceTracker {

    private ResourceTracker() {
    }

    /** Starts tracking. */
    public static void setup() {
        enabled = true;
    }

    /** Stops tracking and forgets this thread's resources. */
    public static void teardown() {
        enabled = false;
        TRACKED.remove();
    }

    /** Forgets this thread's resources, e.g. at the start of a request. */
    public static void reset() {
        TRACKED.get().clear();
    }

    /** Remembers the resource, and where it was opened, until it is closed. */
    public static void track(Object resource) {
        if (enabled && resource != null) {
            TRACKED.get().put(resource, new Throwable("Opened here"));
        }
    }

    /** Logs this thread's resources that were not closed, and forgets them. */
    public static void dumpAndClearLeaks() {
        Map<Object, Throwable> tracked = TRACKED.get();
        for (Map.Entry<Object, Throwable> leak : tracked.entrySet()) {
            LOG.warning("Resource not closed: " + leak.getKey());
            LOG.fine(leak.getValue());
        }
        tracked.clear();
    }

    static void closed(Object resource) {
        if (enabled) {
            TRACKED.get().remove(resource);
        }
    }

    private static volatile boolean enabled;
    private static final ThreadLocal<Map<Object, Throwable>> TRACKED = ThreadLocal.withInitial(IdentityHashMap::new);
    private static final Log LOG = Log.get(ResourceTracker.class);
}

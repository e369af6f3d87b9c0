// Closes resources of any kind quietly: nulls and values with nothing to close are passed over, and
// failures are logged, not thrown. Types with their own way of closing can be taught with register().
package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.sql.SQLXML;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.common.jdbc.SQLCloser;

public final class Closeables {

    private Closeables() {
    }

    /** Closes each resource in turn. */
    public static void close(Object... resources) {
        if (resources == null) {
            return;
        }
        for (Object resource : resources) {
            if (resource != null) {
                closeOne(resource);
            }
        }
    }

    /**
     * @return a view of the stream that, when closed, also closes the other resources
     */
    public static InputStream alsoClose(InputStream in, final Object... others) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    Closeables.close(others);
                }
            }
        };
    }

    /** Teaches Closeables how to close values of the closer's type. */
    public static void register(SQLCloser<?> closer) {
        if (!CLOSERS.contains(closer)) {
            CLOSERS.add(closer);
        }
    }

    private static void closeOne(Object resource) {
        ResourceTracker.closed(resource);
        try {
            for (SQLCloser<?> closer : CLOSERS) {
                if (closer.closes(resource)) {
                    closer.close(resource);
                    return;
                }
            }
            if (resource instanceof SQLXML) {
                ((SQLXML) resource).free();
            } else if (resource instanceof HttpURLConnection) {
                ((HttpURLConnection) resource).disconnect();
            } else if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            }
        } catch (Exception e) {
            LOG.fine(e);
        }
    }

    private static final List<SQLCloser<?>> CLOSERS = new CopyOnWriteArrayList<>();
    private static final Log LOG = Log.get(Closeables.class);
}

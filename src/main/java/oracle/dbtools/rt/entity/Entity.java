// An HTTP message (request or response): its headers and its body.
package oracle.dbtools.rt.entity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Entity extends Closeable {
    /** The body, or null if the message has none. */
    InputStream body() throws IOException;

    EntityHeaders headers();
}

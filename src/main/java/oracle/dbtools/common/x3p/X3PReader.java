// A pull parser of an XML document that passes each event it reads to its handler.
package oracle.dbtools.common.x3p;

import java.io.Closeable;
import java.io.IOException;

public interface X3PReader extends Closeable {

    void setHandler(X3PHandler handler);

    /**
     * Reads the next event of the document and passes it to the handler.
     * @return false when the document has already ended, true when an event was read
     * @throws IOException if the document cannot be read or is not well formed
     */
    boolean next() throws IOException;
}

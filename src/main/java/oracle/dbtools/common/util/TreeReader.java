// Reads an entity and what it holds from a request body.
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

public interface TreeReader<T> {
    T read(CompoundPrincipal principal, InputStream in) throws IOException;
}

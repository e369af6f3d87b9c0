// The sink for the error outcome of a request: its status, its reasons and its cause.
package oracle.dbtools.apex;

import java.io.IOException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.rt.web.ResponseException;

public interface ErrorResponse {

    void badRequest(String target, TranslatableMessage message);

    void error(int statusCode);

    void error(ResponseException cause);

    void error(Throwable cause);

    void internalError(Throwable cause);

    void methodNotAllowed(String method, String... supportedMethods);

    void notFound();

    void notFound(Throwable cause);

    /** Forgets the error recorded so far */
    void reset() throws IOException;

    void serviceUnavailable(Throwable cause);
}

// Writes an Entity to a servlet response: the status from its X-APEX-STATUS-CODE header (default 200), its headers
// except the internal X-APEX ones, a Content-Type for the path if it has none, and its body where the status has one.
package oracle.dbtools.rt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.ApexHeaders;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;

/**
 * Sets the status first, then the headers, then the body, because once body bytes are written the
 * servlet response can be committed and later status or header changes no longer reach the client.
 */
public class ServletResponses {

    public ServletResponses(ServletContext context, HttpServletResponse response) {
        this.context = context;
        this.response = response;
    }

    public void sendResponse(String path, Entity entity) throws IOException {
        // Without an X-APEX-STATUS-CODE header the response is 200 and carries the entity's body.
        int status = HttpStatusCode.OK.statusCode();
        boolean hasBody = true;
        EntityHeader statusHeader = entity.headers().header("X-APEX-STATUS-CODE");
        if (statusHeader != null) {
            HttpStatusCode code = HttpStatusCode.statusCode(entity);
            if (code != null) {
                status = code.statusCode();
                hasBody = code.hasBody();
            } else {
                // A status code HttpStatusCode does not know is read from the first token of the
                // header, so "299 Custom" gives 299, and the body is still sent; a non-numeric
                // token throws NumberFormatException.
                status = Integer.parseInt(statusHeader.value().trim().split(" ")[0]);
            }
        }
        response.setStatus(status);

        // Internal X-APEX headers, the status header among them, are removed so they never reach
        // the client.
        EntityHeaders headers = Entities.suppress(entity.headers(), ApexHeaders.ALL);
        for (String name : headers) {
            // The first value replaces any header of that name already on the response, and each
            // later value is added, so a header with two values is sent twice.
            boolean first = true;
            for (String value : headers.header(name)) {
                if (first) {
                    response.setHeader(name, value);
                    first = false;
                } else {
                    response.addHeader(name, value);
                }
            }
        }
        // The servlet context guesses a type from the path only when the entity names none and
        // both the path and the context are present.
        if (headers.header(HttpHeader.CONTENT_TYPE) == null && path != null && context != null) {
            String type = context.getMimeType(path);
            if (type != null) {
                response.setContentType(type);
            }
        }

        if (hasBody) {
            InputStream body = entity.body();
            if (body != null) {
                OutputStream out = response.getOutputStream();
                StreamCopy.drain(body, out);
                // The stream is flushed but not closed, leaving the container to finish the
                // response.
                out.flush();
            }
        }
    }

    private final ServletContext context;
    private final HttpServletResponse response;
}

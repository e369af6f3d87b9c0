// A dispatched resource: produces the response to a request and tells its version (null: none, "": compute an ETag).
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public interface HttpResource {
    Entity response(RequestEntity request) throws IOException;

    String version();
}

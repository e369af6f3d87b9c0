// Anything that can produce a response entity for a request.
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public interface HasResponse {
    Entity response(RequestEntity request) throws IOException;
}

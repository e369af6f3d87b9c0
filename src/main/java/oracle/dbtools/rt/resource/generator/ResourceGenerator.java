/*
 * Produces the response of a resource handler (query, media, anonymous block...). Implementations
 * are services found by their "oracle.dbtools.rt.web.ResourceGenerator" property, the handler's
 * source type.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public interface ResourceGenerator {

    /**
     * @param request the request bound to the handler's source
     * @return the response entity
     * @throws IOException if the response cannot be produced
     */
    Entity generate(ResourceRequest request) throws IOException;
}

/*
 * A request bound to a resource handler's source: its SQL or block text, its declared and implicit
 * bind parameters, the values bound to them, its page size and the request it answers.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

public interface ResourceRequest {

    /**
     * @return the handler's source text
     */
    String content();

    /**
     * @return the parameters declared on the handler
     */
    Iterable<ResourceParameter> explicitParameters();

    /**
     * @return the names of the URI template parameters not declared on the handler
     */
    Iterable<String> implicitParameters();

    /**
     * @return a new, mutable map of the values to bind, by bind name
     */
    Map<String, Object> inboundValues();

    /**
     * @return the page size, 0 or less when the request is not paginated
     */
    int itemsPerPage();

    /**
     * Splits the values a call returned into response headers and response values.
     * 
     * @param results the values the call returned, by bind name
     * @return the response headers and the response values
     */
    Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> results);

    /**
     * @return the content types preferred for the response, or null
     */
    String[] preferredContentType();

    /**
     * @return the request
     */
    RequestEntity request();
}

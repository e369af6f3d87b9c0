/*
 * Helpers for ResourceRequest implementations.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

public final class ResourceRequests {

    private ResourceRequests() {
    }

    /**
     * Splits the values a call returned for the request's OUT and IN/OUT parameters: those of a
     * {@link ResourceParameter.Kind#HEADER header} parameter become a response header named after
     * the parameter, the others become response values named after the parameter. Null values are
     * left out.
     * 
     * @param request the request whose parameters are used
     * @param results the values the call returned, by bind name
     * @return the response headers and the response values
     */
    public static Pair<EntityHeaders, Map<String, Object>> outboundValues(ResourceRequest request,
            Map<String, Object> results) {
        EntityHeadersBuilder headers = Entities.headers();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (results != null) {
            for (ResourceParameter parameter : request.explicitParameters()) {
                if (parameter.access() == ParameterAccess.IN || !results.containsKey(parameter.bindName())) {
                    continue;
                }
                Object value = results.get(parameter.bindName());
                if (value == null) {
                    continue;
                }
                if (ResourceParameter.Kind.HEADER.equals(parameter.kind())) {
                    headers.header(parameter.originalName(), value.toString());
                } else {
                    values.put(parameter.originalName(), value);
                }
            }
        }
        return Pair.pair(headers.build(), values);
    }
}

/*
 * Wraps a ResourceRequest together with a StatementBuilder seeded from it, giving generators the
 * request's values, its paging headers and a statement to run. The call and query factories pick
 * the statement kind, append the request's content as the statement text and declare its bind
 * parameters. Callers may add more parameters before statement() builds the result.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;

/**
 * Utility for access to SQL Resources.
 */
public class SQLResource {
    private final ResourceRequest request;
    private final StatementBuilder stmt;

    private SQLResource(ResourceRequest request, StatementBuilder stmt) {
        this.request = request;
        this.stmt = stmt;
    }

    /**
     * Return the inbound values of the request.
     * 
     * @return the inbound values
     */
    public Map<String,?> inboundValues() {
        return request.inboundValues();
    }

    public Pair<EntityHeaders,Map<String,Object>> outboundValues(Map<String, Object> values) {
        return request.outboundValues(values);
    }

    public void parameter(String name, Class<?> type, ParameterAccess access) {
        stmt.parameter(name,type,access);
    }

    /**
     * Reads X-APEX-PAGE-OFFSET as an Integer; -1 means the header is missing or its conversion
     * gave null. pageSize follows the same rule for X-APEX-PAGE-SIZE.
     */
    public int pageOffset() {
        Integer value = PrimitiveTypes.valueOf(header("X-APEX-PAGE-OFFSET"), Integer.class);
        if(value != null)
            return value;
        return -1;
    }

    public int pageSize() {
        Integer value = PrimitiveTypes.valueOf(header("X-APEX-PAGE-SIZE"), Integer.class);
        if(value != null)
            return value;
        return -1;
    }

    /**
     * Returns null when the request carries no header of that name.
     */
    private String header(CharSequence name) {
        String value = null;
        EntityHeader h = request.request().headers().header(name.toString());
        if(h != null)
            value = h.value();
        return value;
    }

    /**
     * Builds from the shared builder on every call, so parameters added through parameter() appear
     * only in statements built afterwards.
     */
    public Statement statement() {
        return stmt.build();
    }

    public static SQLResource call(ResourceRequest request) {
        StatementBuilder b = StatementBuilder.call();
        return sqlResource(b, request);
    }

    public static SQLResource query(ResourceRequest request) {
        StatementBuilder b = StatementBuilder.query();
        return sqlResource(b, request);
    }

    private static SQLResource sqlResource(StatementBuilder b, ResourceRequest request) {
        b.append(request.content());
        // Implicit parameters are all declared as IN Strings and come before the explicit ones.
        // Explicit parameters keep their own bind name, primitive type and access mode.
        for(String implicit : request.implicitParameters()) {
            b.parameter(implicit,String.class,ParameterAccess.IN);
        }
        for(ResourceParameter parameter : request.explicitParameters()) {
            b.parameter(parameter.bindName(),parameter.primitiveType(),parameter.access());
        }
        return new SQLResource(request,b);
    }
}

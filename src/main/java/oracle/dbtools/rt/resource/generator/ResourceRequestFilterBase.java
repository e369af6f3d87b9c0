/*
 * Base of ResourceRequest decorators (pagination, filtering): every member is passed to the
 * target request unless a subclass overrides it.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Each member forwards straight to the target, so decorators can wrap other decorators, and a
 * member no layer overrides answers from the innermost request.
 */
public abstract class ResourceRequestFilterBase implements ResourceRequest {

    protected final ResourceRequest target;

    protected ResourceRequestFilterBase(ResourceRequest target) {
        this.target = target;
    }

    @Override
    public String content() {
        return target.content();
    }

    @Override
    public Iterable<ResourceParameter> explicitParameters() {
        return target.explicitParameters();
    }

    @Override
    public Iterable<String> implicitParameters() {
        return target.implicitParameters();
    }

    @Override
    public Map<String, Object> inboundValues() {
        // The target hands back a new mutable map each call, so an override may add or change
        // binds in it without touching the target's values.
        return target.inboundValues();
    }

    @Override
    public int itemsPerPage() {
        // An override returning 0 or less makes the request report itself as not paginated.
        return target.itemsPerPage();
    }

    @Override
    public Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> results) {
        // Delegating here means the target splits results against its own explicit parameters, not
        // against an overridden explicitParameters().
        return target.outboundValues(results);
    }

    @Override
    public String[] preferredContentType() {
        return target.preferredContentType();
    }

    @Override
    public RequestEntity request() {
        return target.request();
    }
}

/*
 * Lets a resource that serves XML be reached as JSON. A request whose path carries the alt=json
 * query parameter is retargeted to the same path without that parameter, and other requests are
 * not handled. The forwarded request advertises JSON as its preferred type, its body goes through
 * the transcoders with XML preferred, and the response goes through them with JSON preferred. Each
 * transcoded entity gets X-APEX-BASE set to the target's document base unless it already has one.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.ReTargetingDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class JSONDispatcher extends ReTargetingDispatcher<ReTargetingDispatcher.Target>
{
    /**
     * Injected service that performs both the request and the response conversions.
     */
    @Reference
    private Transcoders transcoders;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected EntityHeaders modifyRequestHeaders(Target target, RequestEntity request)
    {
        // The original request headers are not consulted; only the preference header is returned.
        return prefer(ContentTypes.JSON_TYPES);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Entity modifyRequestBody(
            Target target, RequestEntity modifiedRequestHeaders, InputStream originalRequestBody) throws IOException
    {
        Entity newRequest = Entities.entity(originalRequestBody, modifiedRequestHeaders.headers());
        // Preferring the XML types lets the transcoders turn a JSON body into XML for the target
        // resource.
        return transcoders.transform(prefer(newRequest, target.documentBase(), ContentTypes.XML_TYPES));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Entity modifyResponse(Target target, Entity response) throws IOException
    {
        return transcoders.transform(prefer(response, target.documentBase(), ContentTypes.JSON_TYPES));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Target target(RequestEntity request)
    {
        // We're interested only in if this request looks like a JSON one based on the match pattern
        String match = XMLToJSON.match(request.path());
        // match returns null when alt=json is absent, and a null target means this dispatcher does
        // not handle the request.
        if (match == null)
        {
            return null;
        }
        return new Target(match);
    }
    
    private EntityHeaders prefer(ContentType... preferred)
    {
        EntityHeadersBuilder preferedHeaders = Entities.headers();
        CharSequence[] types = new CharSequence[preferred.length];
        // Each preferred type becomes one value of X-APEX-PREFERRED-CONTENT-TYPE, in the order
        // given.
        for (int i = 0; i < types.length; i++)
        {
            types[i] = preferred[i];
        }
        preferedHeaders.header("X-APEX-PREFERRED-CONTENT-TYPE", types);
        return preferedHeaders.build();
    }
    
    private Entity prefer(Entity entity, String docBase, ContentType... preferred)
    {
        if (entity.headers().header("X-APEX-BASE") == null)
        {
            // carries the document's URI to the transcoders (Requests.documentBase), for resolving its links
            entity = Entities.merge(entity, Entities.headers("X-APEX-BASE", docBase, "X-APEX-PATH", ""));
        }
        // The preference header is merged after the base headers on every call, even when
        // X-APEX-BASE was already present.
        return Entities.merge(entity, prefer(preferred));
    }
}

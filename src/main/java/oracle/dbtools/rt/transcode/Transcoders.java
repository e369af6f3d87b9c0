/*
 * Picks the Transcoder service that converts an entity into the media types its X-APEX-PREFERRED-CONTENT-TYPE
 * header names (best first), and applies it. An entity without that header or a Content-Type, one already of a
 * type preferred before any a transcoder makes, or one no transcoder can convert, is returned as it is.
 */
package oracle.dbtools.rt.transcode;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;

@Service
public class Transcoders
{
    public Entity transform(Entity entity)
    {
        EntityHeaders headers = entity.headers();
        EntityHeader contentType = headers.header(HttpHeader.CONTENT_TYPE);
        EntityHeader preferred = headers.header(PREFERRED_CONTENT_TYPE);
        if (contentType == null || preferred == null)
        {
            return entity;
        }
        List<ContentType> wanted = new ArrayList<ContentType>();
        for (String value : preferred.values())
        {
            wanted.add(ContentType.contentType(value));
        }
        ContentType from = ContentType.contentType(contentType.value());
        // the wanted types best first: the entity stays as it is when it is of one before any a transcoder makes
        for (ContentType to : wanted)
        {
            if (from.matches(to))
            {
                return entity;
            }
            for (Transcoder transcoder : transcoders)
            {
                if (transcoder.canTransform(from, to))
                {
                    return transcoder.apply(entity);
                }
            }
        }
        return entity;
    }

    private static final String PREFERRED_CONTENT_TYPE = "X-APEX-PREFERRED-CONTENT-TYPE";

    @Reference
    private List<Transcoder> transcoders;
}

/*
 * Transcodes JSON entities to XML. apply checks the entity's content type: a JSON body is parsed
 * to tokens, turned into X3P events by JSON2X3PReader and reserialised as a stream, while any
 * other body passes through unchanged. In both cases the headers are rebuilt from scratch, holding
 * only X-APEX-PATH, set to XMLToJSON.match of its old value, and a Content-Type switched to XML.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.impl.Event;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.WebException;

@Service 
public class JSONToXML implements Transcoder
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Entity apply(Entity entity)
    {
        try
        {
            InputStream body = entity.body();
            EntityHeaders headers = entity.headers();
            EntityHeader mediaType = headers.header(HttpHeader.CONTENT_TYPE);
            if (mediaType != null)
            {
                if (ContentType.contentType(mediaType.value()).matches(ContentTypes.JSON_TYPES))
                {
                    Iterator<JSONToken> json = JSONParser.read(entity.body());
                    Iterator<Event> x3p = JSON2X3PReader.transform(json);
                    body = X3PFactory.newStream(x3p);
                }
            }
            // Only the headers built by transform are kept; every other header of the input entity
            // is dropped.
            return Entities.entity(body, transform(headers).build());
        }
        catch (IOException e)
        {
            throw WebException.internalError(e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canTransform(ContentType from, ContentType... to)
    {
        // Applies only when the source is a JSON type and the requested types match the XML types.
        return from.matches(ContentTypes.JSON_TYPES) && ContentType.matches(ContentTypes.XML_TYPES, to);
    }

    private EntityHeadersBuilder transform(EntityHeaders headers)
    {
        EntityHeader mediaType = headers.header(HttpHeader.CONTENT_TYPE);
        EntityHeadersBuilder updatedHeaders = Entities.headers();
        EntityHeader location = headers.header("X-APEX-PATH");
        // The value is null when X-APEX-PATH is missing or has no alt=json parameter.
        updatedHeaders.header("X-APEX-PATH", location == null ? null : XMLToJSON.match(location.value()));
        if (mediaType != null)
        {
            ContentType contentType = ContentType.contentType(mediaType.value());
            // Plain JSON maps to ContentTypes.XML; other matching types keep their type but have
            // the suffix changed to xml.
            if (contentType.matches(ContentTypes.JSON))
            {
                updatedHeaders.header(HttpHeader.CONTENT_TYPE, ContentTypes.XML);
            }
            else 
            {
                updatedHeaders.header(HttpHeader.CONTENT_TYPE, contentType.changeSuffix("xml"));
            }
        }
        return updatedHeaders;
    }
    
}

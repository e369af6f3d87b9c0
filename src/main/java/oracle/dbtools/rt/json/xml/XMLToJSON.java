/*
 * Transcodes XML entities to JSON, and is also registered under its own class so it can be
 * configured. apply leaves an entity untouched unless its Content-Type is an XML type. An XML body
 * is read through an X3P reader and streamed by XMLToJSONStream with the document base and a
 * profile. The profile answers from two lists, filled by multipleElements and rewritePath: which
 * element paths repeat, and which elements rewriteHref accepts. The static match helper strips
 * alt=json from a path for JSONDispatcher and JSONToXML, and mutatePath rewrites the Location
 * header of the result.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.common.x3p.X3PSelector;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

@Service(provides = {XMLToJSON.class, Transcoder.class})
public class XMLToJSON implements Transcoder
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Entity apply(Entity entity)
    {
        try
        {
            EntityHeaders headers = entity.headers();

            EntityHeader mediaType = headers.header(HttpHeader.CONTENT_TYPE);
            // A missing Content-Type or a non-XML type returns the same entity, with its body
            // unread.
            if (mediaType == null)
            {
                return entity;
            }
            ContentType contentType = ContentType.contentType(headers.header(HttpHeader.CONTENT_TYPE).value());
            if (!contentType.matches(ContentTypes.XML_TYPES))
            {
                return entity;
            }
            // The base that links in the output are resolved against; JSONDispatcher sets
            // X-APEX-BASE for this.
            String documentBase = Requests.documentBase(entity);
            JSONProfile profile = profile();
            X3PReader reader = X3PFactory.newReader(entity.body());
            XMLToJSONStream json = new XMLToJSONStream(reader, documentBase, profile);
            return Entities.entity(json, transform(headers, profile));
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
        return from.matches(ContentTypes.XML_TYPES) && ContentType.matches(ContentTypes.JSON_TYPES, to);
    }
    
    // Fluent setter: each path added here makes hasMultipleElements true for that path. Call it
    // before transcoding, because the plain list is read by every stream this instance creates.
    public XMLToJSON multipleElements(X3PPath... paths)
    {
        Collections.addAll(multiples, paths);
        return this;
    }
    
    // Fluent setter: an element that any added selector selects makes rewriteHref true.
    public XMLToJSON rewritePath(X3PSelector ... selectors)
    {
        Collections.addAll(rewrites, selectors);
        return this;
    }
    
    private EntityHeadersBuilder mutatePath(EntityHeader location, EntityHeadersBuilder builder)
    {
        if (location != null)
        {
            String path = location.value();
            path = mutatePath(path);
            // The header keeps its name and gets the rewritten value.
            builder.header(location.name(), path);
        }
        return builder;
    }
    
    /**
     * Helper method for manipulating request/response path
     * @param path The original path
     * @return The modified path
     */
    static String mutatePath(String path)
    {
        QueryString existing = QueryString.parse(path);
        // Rewrites the parsed query string through QueryString.replace with the alt and json
        // names, then serialises it back.
        QueryString json = existing.replace(ALT, JSON);
        return json.toString();
    }
    
    private JSONProfile profile()
    {
        // Every apply call shares this one Profile, so later calls to multipleElements or
        // rewritePath affect it too.
        return profile;
    }
    
    private EntityHeaders transform(EntityHeaders headers, JSONProfile profile)
    {
        EntityHeader location = headers.header(HttpHeader.LOCATION);
        EntityHeadersBuilder builder = Entities.headers();
        mutatePath(location, builder);
        builder.header(HttpHeader.CONTENT_TYPE, ContentTypes.JSON);
        // Merging keeps the original headers alongside the new Content-Type and the rewritten
        // Location.
        return Entities.merge(headers, builder.build());
    }

    /**
     * Helper method for checking if this is of interest based on a path
     * @param path The path from which the query string will be popped
     * @return The path with the alt=json query string parameter removed if the original matches, null otherwise
     */
    static String match(String path)
    {
        // Interested in any request that has a alt=json query parameter
        QueryString existing = QueryString.parse(path);
        // For example, a path with ?alt=json comes back without that parameter, and a path with
        // ?alt=xml, or with no alt, gives null.
        if (JSON.equals(existing.get(ALT)))
        {
            return existing.remove(ALT, JSON).toString();
        }
        return null;
    }
    
    // An inner class reading the outer lists directly, so it sees entries added at any time.
    private final class Profile implements JSONProfile
    {
        @Override
        public boolean hasMultipleElements(X3PPath path)
        {
            return multiples.contains(path);
        }

        @Override
        public boolean rewriteHref(X3PElement element)
        {
            // True when at least one configured selector selects the element.
            return Iterables.select(rewrites, element).iterator().hasNext();
        }
    }
    
    private final List<X3PPath> multiples = new ArrayList<X3PPath>();
    private final List<X3PSelector> rewrites = new ArrayList<X3PSelector>(); 
    private final Profile profile = new Profile();
    // Name and value of the query parameter that marks a request for JSON.
    private static final String ALT = "alt";
    private static final String JSON = "json";
    
}

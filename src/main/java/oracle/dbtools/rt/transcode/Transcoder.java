/*
 * Converts an entity from one media type to another (XML to JSON, HTML to JSON and the like).
 */
package oracle.dbtools.rt.transcode;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentType;

public interface Transcoder
{
    /**
     * @return the entity converted to the media type this transcoder produces
     */
    Entity apply(Entity entity);

    /**
     * @param from the media type of an entity
     * @param to the media types wanted, best first
     * @return true when this transcoder converts the first into one of the others
     */
    boolean canTransform(ContentType from, ContentType... to);
}

/*
 * Renders query result rows as a JSON response entity. In single-row mode the first row is the
 * whole document, and an empty result gives 404. Otherwise the rows become an "items" member,
 * preceded when paging applies by pagination links that are extended with filtering parameters and
 * resolved against the request base. Hyperlinks embedded anywhere in the resulting tree are then
 * resolved against the document base, and the row iterator is passed along with the entity so it
 * is closed with it.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.filtering.Filtering;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.query.ResultRowRepresentation;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

public class JSONRepresentation implements ResultRowRepresentation
{
    /**
     * When true, only the first row is rendered, with no items wrapper and no paging links.
     */
    private final boolean firstRowOnly;
    /**
     * Sent as the response Content-Type; the one-argument constructor uses ContentTypes.JSON.
     */
    private final ContentType contentType;
    
    public JSONRepresentation(boolean firstRowOnly)
    {
        this(firstRowOnly, ContentTypes.JSON);
    }
    
    public JSONRepresentation(boolean firstRowOnly, ContentType contentType)
    {
        this.firstRowOnly = firstRowOnly;
        this.contentType = contentType;
    }

    @Override
    public Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException
    {
        AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request);
        
        /*
         * JSON options 
         */
        JSONOptions options = JSONOptions.configure(contentFormatting.parameters());
        
        /*
         * Build the response up from the row(s)
         */
        ResultRow root = null;
        
        if (firstRowOnly)
        {
            if (!rows.hasNext())
            {
                throw WebException.notFound(); 
            }
            root = rows.next();
        }
        else 
        {
            ResultRow hyperlinks = null;
            // A pageOffset of -1 turns off paging links; the firstRowOnly test is always true
            // inside this else branch.
            if (!firstRowOnly && pageOffset != -1)
            {
                // A null result means there are no links, and the next two steps are then skipped.
                hyperlinks = Pagination.hyperlinks(request.path(), pageOffset, rows);
                
                // support for filtering in hyperlinks
                if(hyperlinks != null) {
                   hyperlinks = Filtering.hyperlinks(request, hyperlinks);
                }
                
                // resolve the paging hyperlinks against the request base
                if(hyperlinks != null) {
                   hyperlinks = HyperLinks.hyperlink(request.base(), hyperlinks);
                }
            }
            ResultRows.RowBuilder builder = new ResultRows.RowBuilder();
            if (hyperlinks != null)
            {
                builder.add(hyperlinks);
            }
            // The link row, if any, is added first, so its members come before items.
            builder.add("items", rows);
            root = builder.build();
        }

        // transform any embedded hyperlinks
        ResultRow hyperlinked = HyperLinks.hyperlink(Requests.documentBase(request), root); 
        
        // The row iterator goes to Entities.alsoClose with the entity instead of being closed
        // here, because JSONQueryStream may still read rows from it.
        return Entities.alsoClose(Entities.entity(new JSONQueryStream(hyperlinked, options), 
                        Entities.headers(HttpHeader.CONTENT_TYPE, contentType)), rows);
    }
}

/*
 * Resolves the hyperlink columns of a row, those whose name starts with '$' (such as $first, $previous and
 * $next), against a base URI. Rows nested in the row, as values or as lists of rows, are resolved as they are
 * read.
 */
package oracle.dbtools.rt.json.query;

import java.net.URI;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Iterators;

public abstract class HyperLinks
{
    private HyperLinks()
    {
    }

    /**
     * @param base the URI relative links are resolved against; null leaves the row as it is
     * @param row the row
     * @return the row with its hyperlink columns resolved
     */
    public static ResultRow hyperlink(String base, ResultRow row)
    {
        if (base == null || row == null)
        {
            return row;
        }
        return new LinkedRow(URI.create(base), row);
    }

    static boolean isHyperlink(String columnName)
    {
        return columnName != null && columnName.startsWith(HYPERLINK_PREFIX) && columnName.length() > 1;
    }

    private static final String HYPERLINK_PREFIX = "$";

    private static final class LinkedRow implements ResultRow
    {
        LinkedRow(URI base, ResultRow row)
        {
            this.base = base;
            this.row = row;
        }

        @Override
        public int size()
        {
            return row.size();
        }

        @Override
        public String name(int index)
        {
            return row.name(index);
        }

        @Override
        public Object get(int index)
        {
            Object value = row.get(index);
            if (value instanceof CharSequence && isHyperlink(row.name(index)))
            {
                return resolve(value.toString());
            }
            if (value instanceof ResultRow)
            {
                return new LinkedRow(base, (ResultRow) value);
            }
            if (value instanceof Iterator)
            {
                return Iterators.transform((Iterator<?>) value,
                        item -> item instanceof ResultRow ? new LinkedRow(base, (ResultRow) item) : item);
            }
            return value;
        }

        private String resolve(String link)
        {
            try
            {
                return base.resolve(link).toString();
            }
            catch (IllegalArgumentException e)
            {
                // not a URI reference: left as it is
                return link;
            }
        }

        private final URI base;
        private final ResultRow row;
    }
}

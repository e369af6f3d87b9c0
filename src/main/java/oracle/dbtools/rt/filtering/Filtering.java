/*
 * Keeps a request's filter (its "q" query parameter, see QueryFiltering) in the paging links of
 * its response, so that following a link pages through the same filtered rows.
 */
package oracle.dbtools.rt.filtering;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.web.RequestEntity;

public final class Filtering {

  private Filtering() {
  }

  /**
   * @param request the request the links are for
   * @param links the link columns ($first, $previous, $next...), their values paths with query strings
   * @return the links, each carrying the request's filter; the links themselves when the request has none
   */
  public static ResultRow hyperlinks(final RequestEntity request, final ResultRow links) {
    final String filter = QueryFiltering.filter(request.path());
    if (filter == null || links == null)
      return links;
    final List<ResultRows.ResultColumn> columns = new ArrayList<ResultRows.ResultColumn>();
    for (int i = 1; i <= links.size(); i++) {
      Object value = links.get(i);
      if (value instanceof String) {
        final QueryString link = QueryString.parse((String) value);
        if (!filter.equals(link.get(QueryFiltering.FILTER_PARAMETER)))
          value = link.replace(QueryFiltering.FILTER_PARAMETER, filter).toString();
      }
      columns.add(ResultRows.column(links.name(i), value));
    }
    return ResultRows.row(columns);
  }
}

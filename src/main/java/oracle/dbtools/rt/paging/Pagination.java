/*
 * Decides when a read request needs automatic paging and computes the row window for a page. It
 * also builds the $first, $previous and $next links from the page query parameter. paginate splits
 * a path into its query string without "page" and the numeric page offset, and hyperlinks builds
 * its links from that split.
 */
package oracle.dbtools.rt.paging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.web.Requests;

public abstract class Pagination {

  private Pagination() {}

  /**
   * Returns the request unchanged unless needsPagination approves it. Otherwise it wraps the
   * request in AutoPaginatedResource.
   */
  public static ResourceRequest autoPaginate(ResourceRequest request) {
    if (needsPagination(request))
      return new AutoPaginatedResource(request);

    return request;
  }

  /**
   * Paging is added only for read requests with a positive itemsPerPage whose SQL does not already
   * bind any of the paging parameters itself.
   */
  private static boolean needsPagination(ResourceRequest request) {
    if (Requests.isRead(request.request()) && request.itemsPerPage() > 0
        && !hasExplicitPagination(request)) {
      return true;
    }
    return false;
  }

  private static boolean hasExplicitPagination(ResourceRequest request) {
    Statement stmt = StatementBuilder.query(request.content());
    return containsParameter(stmt, "row_offset", "row_count", "page_offset", "page_size");
  }

  /**
   * Statement.parameter throws IllegalArgumentException for a name the statement does not use. A
   * call that returns normally therefore means the parameter is present, and the first name found
   * ends the search.
   */
  private static boolean containsParameter(Statement stmt, String... parameters) {
    for (String parameter : parameters) {
      try {
        stmt.parameter(parameter);
        return true;
      } catch (IllegalArgumentException e) {
        // ignore and continue
      }
    }
    return false;
  }

  /**
   * Returns null when pageOffset is -1, when rows is null, or when the first page has no rows.
   * Otherwise it returns one row holding up to three link columns.
   */
  public static ResultRow hyperlinks(String path, long pageOffset, Iterator<ResultRow> rows) {
    if (pageOffset == -1 || rows == null)
      return null;

    // hasRows is read before any other work, so rows is only probed and never consumed here.
    boolean hasRows = rows.hasNext();

    Pair<QueryString, Long> page = paginate(path);

    if (page == null)
      return null;

    QueryString target = page.first();

    if (!hasRows && pageOffset == 0)
      return null;

    List<ResultRows.ResultColumn> columns = new ArrayList<>();
    // On page 1 both $first and $previous point at the URL without a page parameter. From page 2
    // onward, $previous carries page=pageOffset-1.
    if (pageOffset > 0) {
      String previous = target.toString();
      columns.add(ResultRows.column("$first", previous));

      if (pageOffset > 1) {
        previous = target.replace(pageParameter(), Long.toString(pageOffset - 1)).toString();
      }
      columns.add(ResultRows.column("$previous", previous));
    }
    // $next is added only when the iterator still had rows, and it carries page=pageOffset+1.
    if (hasRows) {
      String next = target.replace(pageParameter(), Long.toString(pageOffset + 1)).toString();
      columns.add(ResultRows.column("$next", next));
    }

    return ResultRows.row(columns);
  }

  /**
   * Reads the page parameter. If it parses as a long, the parameter is removed from the returned
   * query string and its value is used as the offset. Otherwise the query string is kept as it is
   * and the offset is 0. For example, page=abc gives offset 0 and leaves page=abc in place.
   */
  static Pair<QueryString, Long> paginate(String path) {
    QueryString existing = QueryString.parse(path);
    QueryString withoutPage = existing;

    String page = existing.get(pageParameter());
    long pageOffset = 0;
    if (page != null) {
      Long value = toLong(page);
      if (value != null) {
        withoutPage = existing.remove(pageParameter(), page);
        pageOffset = value;
      }
    }
    return Pair.pair(withoutPage, pageOffset);
  }

  private static Long toLong(String page) {
    try {
      return PrimitiveTypes.valueOf(page, Long.class);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static String pageParameter() {
    return "page";
  }

  /**
   * Row numbers are 1-based and inclusive, matching the BETWEEN filter. Page 2 with 10 items gives
   * rowOffset 21 and rowCount 30.
   */
  public static long rowOffset(long pageOffset, long itemsPerPage) {
    return 1 + pageOffset * itemsPerPage;
  }

  public static long rowCount(long pageOffset, long itemsPerPage) {
    long rowOffset = rowOffset(pageOffset, itemsPerPage);
    return rowOffset + itemsPerPage - 1;
  }
}

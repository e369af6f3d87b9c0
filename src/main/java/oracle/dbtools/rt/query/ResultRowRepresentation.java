/*
 * Renders the rows of a query as a response entity.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.RequestEntity;

public interface ResultRowRepresentation {

  /**
   * @param request the request the rows answer
   * @param pageOffset the page the rows are from, or -1 when they are not paginated
   * @param rows the rows, closed with the returned entity
   * @return the representation of the rows
   * @throws IOException if the representation cannot be produced
   */
  Entity toRepresentation(RequestEntity request, long pageOffset, Iterator<ResultRow> rows) throws IOException;
}

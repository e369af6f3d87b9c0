/*
 * Runs a filtered query for a resource request and turns the rows into a response entity. generate
 * adds the filtering clause, optionally auto-paginates, builds the statement and its inbound
 * values, and opens a transaction for the request's principal. It then queries and passes the open
 * row iterator, with its page offset, to the subclass's toRepresentation. On success, the rows and
 * transaction are not closed here but handed with the entity to Entities.alsoClose. On
 * SQLException, IOException or RuntimeException they are closed before the error is rethrown.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.filtering.QueryFiltering;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Base class for query based resource generators.
 */
public abstract class QueryGeneratorBase extends UsesQuery implements ResourceGenerator {

  /**
   * Fixed at construction; when false, the request is never passed through
   * Pagination.autoPaginate.
   */
  private final boolean supportsPagination;
  @Reference private JDBCCallProvider jdbc;

  protected QueryGeneratorBase(final boolean supportsPagination) {
    this.supportsPagination = supportsPagination;
  }

  @Override
  public Entity generate(ResourceRequest request) throws IOException {
    // Declared outside the try so the catch blocks can close whatever was opened before the
    // failure.
    Entity entity = null;
    Transaction txn = null;
    Iterator<ResultRow> rows = null;
    try {
      request = QueryFiltering.addFilteringClause(request);
      // Filtering is applied first, so pagination works on the already filtered request.
      if (supportsPagination)
        request = Pagination.autoPaginate(request);
      final SQLResource sqlRequest = SQLResource.query(request);
      final Map<String, ?> params = sqlRequest.inboundValues();
      final Statement stmt = sqlRequest.statement();
      txn = jdbc.transaction(request.request().principal());
      rows = query.query(txn, stmt, params, false);
      // Offset from a Paginated iterator, or -1 otherwise.
      final long pageOffset = pageOffset(rows);
      entity = toRepresentation(request.request(), pageOffset, rows);
      return Entities.alsoClose(entity, rows, txn);
    } catch (final SQLException e) {
      Closeables.close(rows, txn);
      // generate declares only IOException, so the SQLException is rethrown through
      // JDBCException.wrap.
      throw JDBCException.wrap(e);
    } catch (final IOException e) {
      Closeables.close(rows, txn);
      throw e;
    } catch (final RuntimeException e) {
      Closeables.close(rows, txn);
      throw e;
    }
  }

  /**
   * Returns the iterator's own page offset when it implements Paginated, else -1.
   */
  private long pageOffset(final Iterator<ResultRow> rows) {
    if (rows instanceof Paginated)
      return ((Paginated)rows).pageOffset();
    else
      return -1;
  }

  /**
   * Receives the still-open iterator; generate attaches it and the transaction to the returned
   * entity.
   */
  protected abstract Entity toRepresentation(final RequestEntity request, final long pageOffset, 
      final Iterator<ResultRow> rows) throws IOException;
}

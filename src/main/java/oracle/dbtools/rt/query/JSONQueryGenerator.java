/*
 * The "json/query" generator, the default source type: runs the handler's SQL query and answers
 * with its rows as a JSON collection, {"items":[...]}, paginated when the handler or its module has
 * a page size. The row number column that automatic pagination adds to the query is left out.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

@Service(provides = ResourceGenerator.class, properties = {
    @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = JSONQueryGenerator.TYPE),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Query"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Generate a JSON collection "
        + "of the rows of a query: {\"items\":[...]}, with links to the first, previous and next pages "
        + "when the rows are paginated."),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from emp") })
public class JSONQueryGenerator extends QueryGeneratorBase {

  public static final String TYPE = "json/query";

  public JSONQueryGenerator() {
    super(true);
  }

  @Override
  protected Entity toRepresentation(final RequestEntity request, final long pageOffset,
      final Iterator<ResultRow> rows) throws IOException {
    return new JSONRepresentation(false).toRepresentation(request, pageOffset,
        Iterators.transform(rows, WITHOUT_ROW_NUMBER));
  }

  /*
   * Drops the column Pagination.autoPaginate adds to number the rows.
   */
  private static final Transform<ResultRow, ResultRow> WITHOUT_ROW_NUMBER = new Transform<ResultRow, ResultRow>() {
    @Override
    public ResultRow apply(final ResultRow row) {
      final List<ResultRows.ResultColumn> columns = new ArrayList<ResultRows.ResultColumn>();
      for (int i = 1; i <= row.size(); i++) {
        if (!ROW_NUMBER.equalsIgnoreCase(row.name(i)))
          columns.add(ResultRows.column(row.name(i), row.get(i)));
      }
      return columns.size() == row.size() ? row : ResultRows.row(columns);
    }
  };

  private static final String ROW_NUMBER = "rn___";
}

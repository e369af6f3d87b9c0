/*
 * The "json/item" generator: runs the handler's SQL query and answers with its first row as a
 * JSON object, or 404 Not Found when the query returns no row.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Registered as a ResourceGenerator service; a handler selects it when its source type equals the
 * TYPE value given in the first property.
 */
@Service(provides = ResourceGenerator.class, properties = {
    @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = JSONItemGenerator.TYPE),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Query One Row"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Generate a JSON object "
        + "of the first row of a query."),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from emp where empno = :id") })
public class JSONItemGenerator extends QueryGeneratorBase {

  // The same constant feeds the service property above, so the registered source type and this
  // field cannot drift apart.
  public static final String TYPE = "json/item";

  public JSONItemGenerator() {
    super(false);
  }

  @Override
  protected Entity toRepresentation(final RequestEntity request, final long pageOffset,
      final Iterator<ResultRow> rows) throws IOException {
    // Rows go through unfiltered, unlike JSONQueryGenerator, which strips its rn___ column first;
    // true here stands where that class passes false for its collection form.
    return new JSONRepresentation(true).toRepresentation(request, pageOffset, rows);
  }
}

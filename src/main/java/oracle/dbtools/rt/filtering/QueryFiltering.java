/*
 * Filters the rows of a query resource by the request's "q" query parameter: a JSON object of
 * column/value pairs, e.g. q={"deptno":10,"job":"CLERK"}. Each pair becomes an equality (or an
 * "is null" test for a null value) on the query's rows, its value bound as a parameter. A request
 * without the parameter is left as it is; a parameter that is not such an object answers 400.
 */
package oracle.dbtools.rt.filtering;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequestFilterBase;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

public final class QueryFiltering {

  private QueryFiltering() {
  }

  /**
   * @param request a query resource request
   * @return the request with its query restricted by the request's filter, or the request itself
   *         when it has none
   */
  public static ResourceRequest addFilteringClause(final ResourceRequest request) {
    final String filter = filter(request.request().path());
    if (filter == null)
      return request;
    final Map<String, Object> conditions = conditions(filter);
    if (conditions.isEmpty())
      return request;
    return new FilteredResource(request, conditions);
  }

  /**
   * @param path a request path with its query string
   * @return the value of the filter parameter, or null when there is none
   */
  static String filter(final String path) {
    final String filter = QueryString.parse(path).get(FILTER_PARAMETER);
    if (filter == null || filter.trim().isEmpty())
      return null;
    return filter;
  }

  /*
   * The column/value pairs of the filter object, in order.
   */
  private static Map<String, Object> conditions(final String filter) {
    final Map<String, Object> conditions = new LinkedHashMap<String, Object>();
    final Iterator<JSONToken> tokens = JSONParser.read(new StringReader(filter));
    try {
      if (!tokens.hasNext() || tokens.next().type() != JSONToken.Type.START_OBJECT)
        throw invalid(filter);
      String column = null;
      while (tokens.hasNext()) {
        final JSONToken token = tokens.next();
        switch (token.type()) {
        case PROPERTY_NAME:
          column = token.propertyName();
          if (!COLUMN.matcher(column).matches())
            throw invalid(filter);
          break;
        case STRING_VALUE:
          conditions.put(column, token.stringValue());
          break;
        case NUMERIC_VALUE:
          conditions.put(column, token.numberValue());
          break;
        case BOOLEAN_VALUE:
          conditions.put(column, token.booleanValue());
          break;
        case NULL_VALUE:
          conditions.put(column, null);
          break;
        case END_OBJECT:
          if (tokens.hasNext())
            throw invalid(filter);
          return conditions;
        default:
          throw invalid(filter);
        }
      }
      throw invalid(filter);
    } catch (final IllegalStateException e) {
      throw invalid(filter);
    } finally {
      Closeables.close(tokens);
    }
  }

  private static WebException invalid(final String filter) {
    return WebException.badRequest(Reason.reason(FILTER_PARAMETER, new TranslatableMessage(
        ResourceTemplateMessages.class, "QueryFiltering.0",
        "The filter must be a JSON object of column names and values: {0}", new Object[] { filter })));
  }

  private static final class FilteredResource extends ResourceRequestFilterBase {

    private FilteredResource(final ResourceRequest target, final Map<String, Object> conditions) {
      super(target);
      this.conditions = conditions;
    }

    @Override
    public String content() {
      final StringBuilder b = new StringBuilder();
      b.append("select * from (\n");
      b.append(target.content());
      b.append("\n) f___ where ");
      int i = 0;
      for (final Map.Entry<String, Object> condition : conditions.entrySet()) {
        if (i > 0)
          b.append(" and ");
        b.append("f___.").append(condition.getKey());
        if (condition.getValue() == null) {
          b.append(" is null");
        } else {
          b.append(" = :").append(bindName(i));
        }
        i++;
      }
      return b.toString();
    }

    @Override
    public Map<String, Object> inboundValues() {
      final Map<String, Object> values = target.inboundValues();
      int i = 0;
      for (final Object value : conditions.values()) {
        if (value != null)
          values.put(bindName(i), value);
        i++;
      }
      return values;
    }

    private static String bindName(final int index) {
      return "f___" + index;
    }

    private final Map<String, Object> conditions;
  }

  static final String FILTER_PARAMETER = "q";

  private static final Pattern COLUMN = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
}

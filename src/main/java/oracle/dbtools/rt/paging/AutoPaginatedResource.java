/*
 * Wraps a resource request so that its SQL runs as a paged query. The original statement is nested
 * inside a subquery that adds a row_number() column, and the outer query keeps only the rows
 * between :row_offset and :row_count.
 */
package oracle.dbtools.rt.paging;

import oracle.dbtools.common.util.Template;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequestFilterBase;

class AutoPaginatedResource extends ResourceRequestFilterBase {

  AutoPaginatedResource(ResourceRequest target) {
    super(target);
  }

  @Override
  public String content() {
    StringBuilder b = new StringBuilder();
    b.append(AUTO_PAGINATE_PREFIX);
    b.append(target.content());
    b.append(AUTO_PAGINATE_SUFFIX);
    return b.toString();
  }

  /**
   * Both SQL fragments go through Template.encode with the name pair rn and rn___ before use. The
   * prefix and suffix are computed once, when the class is loaded.
   */
  private static final String encode(String sqlWithImplicitRowNumber) {
    Template t = new Template(sqlWithImplicitRowNumber);
    return t.encode(new String[] {"rn", "rn___"});
  }

  private final static String AUTO_PAGINATE_PREFIX =
      encode("select * from (\nselect q_.* , row_number() over (order by 1) {rn} from (\n");

  private final static String AUTO_PAGINATE_SUFFIX =
      encode(") q_\n) \nwhere {rn} between :row_offset and :row_count");

}

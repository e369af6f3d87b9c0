/*
 * One item of a collection feed: its identifier and its summary row.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;

public interface FeedItem {

  /**
   * @return the item's identifier, as it appears in the item's URI
   */
  String id();

  /**
   * @return the item's summary fields
   */
  ResultRow item();
}

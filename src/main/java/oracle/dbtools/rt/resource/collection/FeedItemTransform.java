/*
 * Turns a feed item into the row listed for it in a collection: its id, its summary fields and a
 * $self link to the item, relative to the collection.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.Transform;

public final class FeedItemTransform implements Transform<FeedItem, ResultRow> {

  public static final Transform<FeedItem, ResultRow> INSTANCE = new FeedItemTransform();

  private FeedItemTransform() {
  }

  @Override
  public ResultRow apply(final FeedItem item) {
    final String id = item.id();
    final ResultRows.RowBuilder builder = new ResultRows.RowBuilder();
    builder.add(ResultRows.row(new String[] { "id" }, new Object[] { id }));
    final ResultRow fields = item.item();
    if (fields != null)
      builder.add(fields);
    builder.add(ResultRows.row(new String[] { "$self" }, 
        new Object[] { CollectionUriTemplates.RELATIVE_ITEM.encode("id", id) }));
    return builder.build();
  }
}

/*
 * The URI templates of a REST collection and its items: "<base>/" for the collection,
 * "<base>/{id}" for an item and "{id}" for an item relative to the collection.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;

public final class CollectionUriTemplates {

  static final URITemplate RELATIVE_ITEM = URITemplates.uriTemplate("{id}");

  private final URITemplate collection;
  private final URITemplate item;

  private CollectionUriTemplates(final String base) {
    this.collection = URITemplates.uriTemplate(base + "/");
    this.item = URITemplates.uriTemplate(base + "/{id}");
  }

  /**
   * @param base the collection's path, without a trailing slash, e.g. {@code rt/modules}
   * @return the templates of that collection
   */
  public static CollectionUriTemplates collectionUriTemplates(final String base) {
    return new CollectionUriTemplates(base);
  }

  public URITemplate collection() {
    return collection;
  }

  public URITemplate item() {
    return item;
  }

  /**
   * @return the template of an item relative to the collection
   */
  public URITemplate relativeItem() {
    return RELATIVE_ITEM;
  }

  /**
   * @param path a request path
   * @return true if the path is the collection or one of its items
   */
  public boolean matches(final String path) {
    return collection.matches(path) || item.matches(path);
  }

  @Override
  public String toString() {
    return "CollectionUriTemplates [collection=" + collection + ", item=" + item + "]";
  }
}

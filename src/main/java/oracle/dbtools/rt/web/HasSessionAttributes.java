/*
 * A source of string-keyed session attributes.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.AssociativeArray;

public interface HasSessionAttributes {
    AssociativeArray<String, Object> session();
}

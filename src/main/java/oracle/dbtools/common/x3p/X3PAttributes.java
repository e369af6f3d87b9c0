// The attributes of an element start event, in document order.
package oracle.dbtools.common.x3p;

public interface X3PAttributes extends Iterable<X3PAttribute> {

    /**
     * @param localName the local name of an attribute
     * @return its value, or null when the element has no such attribute
     */
    String get(String localName);
}

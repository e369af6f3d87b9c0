// An element met while reading an XML document; as a Selector it tells which selectors choose it.
package oracle.dbtools.common.x3p;

import oracle.dbtools.common.util.Selector;

public interface X3PElement extends Selector<X3PSelector> {

    /**
     * @return the names of the element and its ancestors, from the document's root
     */
    X3PPath path();

    /**
     * @return true when the selector chooses this element
     */
    @Override
    default Boolean apply(X3PSelector selector) {
        return selector.apply(this);
    }
}

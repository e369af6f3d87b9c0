// Selects elements of an XML document.
package oracle.dbtools.common.x3p;

import oracle.dbtools.common.util.Selector;

public interface X3PSelector extends Selector<X3PElement> {
}

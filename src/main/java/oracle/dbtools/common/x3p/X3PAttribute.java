// One attribute of an element start event.
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

public interface X3PAttribute {

    QName getName();

    String getValue();
}

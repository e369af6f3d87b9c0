/*
 * The rules XMLToJSONStream follows for one kind of XML document.
 */
package oracle.dbtools.rt.json.xml;

import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PPath;

public interface JSONProfile
{
    /**
     * @return true when the elements at the path are written as a JSON array, even when there is only one
     */
    boolean hasMultipleElements(X3PPath path);

    /**
     * @return true when the href attribute of the element is a link to rewrite: made absolute against the
     *         document and asking for JSON (alt=json)
     */
    boolean rewriteHref(X3PElement element);
}

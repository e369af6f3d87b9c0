// Namespace contexts for XPath expressions.
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public final class NSContext {

    private NSContext() {
    }

    /** A context that binds one prefix to a namespace URI. */
    public static NamespaceContext namespaceContext(final String prefix, final String uri) {
        return new NamespaceContext() {
            @Override
            public String getNamespaceURI(String p) {
                // The bound prefix is checked first, then the two prefixes XML reserves; any other
                // prefix gives NULL_NS_URI rather than null.
                if (prefix.equals(p)) {
                    return uri;
                }
                if (XMLConstants.XML_NS_PREFIX.equals(p)) {
                    return XMLConstants.XML_NS_URI;
                }
                if (XMLConstants.XMLNS_ATTRIBUTE.equals(p)) {
                    return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
                }
                return XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                // The reverse lookup knows only the one bound URI; any other, the reserved XML
                // ones included, gives null.
                return uri.equals(namespaceURI) ? prefix : null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                // At most one prefix is ever listed for a URI.
                return uri.equals(namespaceURI) ? Collections.singletonList(prefix).iterator()
                        : Collections.<String>emptyIterator();
            }
        };
    }
}

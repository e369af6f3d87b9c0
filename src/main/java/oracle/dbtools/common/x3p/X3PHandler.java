// Receives the events of an XML document, one call per event.
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

public interface X3PHandler {

    void startDocument();

    void endDocument();

    void startPrefixMapping(String prefix, String uri);

    void endPrefixMapping(String prefix);

    void startElement(QName name, X3PAttributes attributes);

    void endElement(QName name);

    void characters(char[] ch, int start, int length);

    void processingInstruction(String target, String data);

    void skippedEntity(String name);
}

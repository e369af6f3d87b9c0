// An X3PHandler that ignores every event; subclasses override the events they need.
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * Every method has an empty body, so a subclass can override only the events it needs, such as
 * startElement and endElement, and still be a full X3PHandler.
 */
public class X3PHandlerAdaptor implements X3PHandler {

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void startElement(QName name, X3PAttributes attributes) {
    }

    @Override
    public void endElement(QName name) {
    }

    /**
     * The array is never read here, so a reader may reuse its buffer between calls without
     * affecting this handler.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }
}

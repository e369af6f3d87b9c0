// One event of an XML document; fire passes it to an X3PHandler.
package oracle.dbtools.common.x3p.impl;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PHandler;

/**
 * Each factory sets only the fields its kind uses and leaves the rest null. Since fire and
 * toString read only those fields and nothing changes after construction, one Event can be fired
 * at several handlers with the same result.
 */
public final class Event {

    /**
     * There are only five kinds, so prefix mappings, processing instructions and skipped entities
     * cannot be held as an Event.
     */
    private enum Kind {
        START_DOCUMENT, END_DOCUMENT, START_ELEMENT, END_ELEMENT, CHARACTERS
    }

    public static Event startDocument() {
        return new Event(Kind.START_DOCUMENT, null, null, null);
    }

    public static Event endDocument() {
        return new Event(Kind.END_DOCUMENT, null, null, null);
    }

    public static Event startElement(QName name, X3PAttributes attributes) {
        return new Event(Kind.START_ELEMENT, name, attributes, null);
    }

    public static Event endElement(QName name) {
        return new Event(Kind.END_ELEMENT, name, null, null);
    }

    public static Event characters(String text) {
        return new Event(Kind.CHARACTERS, null, null, text);
    }

    private Event(Kind kind, QName name, X3PAttributes attributes, String text) {
        this.kind = kind;
        this.name = name;
        this.attributes = attributes;
        this.text = text;
    }

    /**
     * Passes this event to a handler.
     */
    public void fire(X3PHandler handler) {
        switch (kind) {
        case START_DOCUMENT:
            handler.startDocument();
            break;
        case END_DOCUMENT:
            handler.endDocument();
            break;
        case START_ELEMENT:
            handler.startElement(name, attributes);
            break;
        case END_ELEMENT:
            handler.endElement(name);
            break;
        case CHARACTERS:
            // A fresh array is made on each firing, so a handler that writes into it cannot change
            // the stored text; the whole string is always passed, from 0 to its length.
            handler.characters(text.toCharArray(), 0, text.length());
            break;
        // Every kind has a case above, so no value reaches this branch.
        default:
        }
    }

    @Override
    public String toString() {
        // START_ELEMENT named item prints "START_ELEMENT item"; CHARACTERS with text hi prints
        // "CHARACTERS hi"; the document events print just their kind.
        return kind + (name != null ? " " + name : "") + (text != null ? " " + text : "");
    }

    private final Kind kind;
    private final QName name;
    private final X3PAttributes attributes;
    private final String text;
}

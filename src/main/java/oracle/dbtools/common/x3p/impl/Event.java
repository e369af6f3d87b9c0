// One event of an XML document; fire passes it to an X3PHandler.
package oracle.dbtools.common.x3p.impl;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PHandler;

public final class Event {

    public enum Kind {
        START_DOCUMENT, END_DOCUMENT, START_PREFIX_MAPPING, END_PREFIX_MAPPING, START_ELEMENT, END_ELEMENT, CHARACTERS,
        PROCESSING_INSTRUCTION, SKIPPED_ENTITY
    }

    public static Event startDocument() {
        return new Event(Kind.START_DOCUMENT, null, null, null, null);
    }

    public static Event endDocument() {
        return new Event(Kind.END_DOCUMENT, null, null, null, null);
    }

    public static Event startPrefixMapping(String prefix, String uri) {
        return new Event(Kind.START_PREFIX_MAPPING, null, null, prefix, uri);
    }

    public static Event endPrefixMapping(String prefix) {
        return new Event(Kind.END_PREFIX_MAPPING, null, null, prefix, null);
    }

    public static Event startElement(QName name, X3PAttributes attributes) {
        return new Event(Kind.START_ELEMENT, name, attributes, null, null);
    }

    public static Event endElement(QName name) {
        return new Event(Kind.END_ELEMENT, name, null, null, null);
    }

    public static Event characters(String text) {
        return new Event(Kind.CHARACTERS, null, null, text, null);
    }

    public static Event processingInstruction(String target, String data) {
        return new Event(Kind.PROCESSING_INSTRUCTION, null, null, target, data);
    }

    public static Event skippedEntity(String name) {
        return new Event(Kind.SKIPPED_ENTITY, null, null, name, null);
    }

    private Event(Kind kind, QName name, X3PAttributes attributes, String first, String second) {
        this.kind = kind;
        this.name = name;
        this.attributes = attributes;
        this.first = first;
        this.second = second;
    }

    public Kind kind() {
        return kind;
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
        case START_PREFIX_MAPPING:
            handler.startPrefixMapping(first, second);
            break;
        case END_PREFIX_MAPPING:
            handler.endPrefixMapping(first);
            break;
        case START_ELEMENT:
            handler.startElement(name, attributes);
            break;
        case END_ELEMENT:
            handler.endElement(name);
            break;
        case CHARACTERS:
            handler.characters(first.toCharArray(), 0, first.length());
            break;
        case PROCESSING_INSTRUCTION:
            handler.processingInstruction(first, second);
            break;
        case SKIPPED_ENTITY:
            handler.skippedEntity(first);
            break;
        default:
        }
    }

    @Override
    public String toString() {
        return kind + (name != null ? " " + name : "") + (first != null ? " " + first : "");
    }

    private final Kind kind;
    private final QName name;
    private final X3PAttributes attributes;
    private final String first;
    private final String second;
}

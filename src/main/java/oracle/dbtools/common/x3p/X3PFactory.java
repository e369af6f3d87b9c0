// Creates X3P readers over XML text (backed by StAX) and writes X3P events back out as XML text.
package oracle.dbtools.common.x3p;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.dbtools.common.x3p.impl.Event;

public final class X3PFactory {

    private X3PFactory() {
    }

    /**
     * @param xml the XML text, closed with the reader
     * @return a reader of its events
     * @throws IOException if the start of the text cannot be read
     */
    public static X3PReader newReader(InputStream xml) throws IOException {
        // StAX may fail while reading the start of the text; the caller then has no reader to
        // close, so the stream is closed here and the parse error is rethrown as an IOException.
        try {
            // The raw stream is kept beside the StAX reader because closing an XMLStreamReader
            // does not close the stream beneath it.
            return new StaxReader(xml, INPUT.createXMLStreamReader(xml));
        } catch (XMLStreamException e) {
            try {
                xml.close();
            } catch (IOException ignored) {
                // the parse error is the one to report
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return the UTF-8 XML text of the events, written as it is read, without indentation
     */
    public static InputStream newStream(Iterator<Event> events) {
        // Nothing is produced up front: the returned EventStream fires events at an XMLWriter only
        // as reads drain its buffer.
        return newStream(events, PLAIN);
    }

    /**
     * @return the UTF-8 XML text of the events, written as it is read, as the options say
     */
    public static InputStream newStream(Iterator<Event> events, X3PWriterOptions options) {
        return new EventStream(events, options);
    }

    /**
     * @return a handler that writes the events it receives to out as XML text; endDocument flushes out
     */
    public static X3PHandler newWriter(Writer out, X3PWriterOptions options) {
        return new XMLWriter(out, options);
    }

    /**
     * @param nameValuePairs local names (in no namespace) and values in turn; a null value leaves its attribute out
     */
    public static X3PAttributes attributes(String... nameValuePairs) {
        // Values are read two at a time, and the i + 1 bound drops a trailing name with no value;
        // ("a","1","b",null,"c") yields only a=1, because b's value is null and c has no partner.
        List<X3PAttribute> list = new ArrayList<>();
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            if (nameValuePairs[i + 1] != null) {
                list.add(new Attribute(new QName(nameValuePairs[i]), nameValuePairs[i + 1]));
            }
        }
        return new Attributes(list);
    }

    private static XMLInputFactory inputFactory() {
        // Namespace awareness gives QNames with prefix and URI, coalescing delivers each run of
        // text as one event, and with DTD support and external entities turned off no document
        // type is processed and no outside content is fetched.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /**
     * Built once and shared by every newReader call.
     */
    private static final XMLInputFactory INPUT = inputFactory();

    private static final X3PWriterOptions PLAIN = new X3PWriterOptions(0, false, new X3PPath[0]);

    private static final class Attribute implements X3PAttribute {

        Attribute(QName name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public QName getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }

        private final QName name;
        private final String value;
    }

    private static final class Attributes implements X3PAttributes {

        Attributes(List<X3PAttribute> attributes) {
            this.attributes = Collections.unmodifiableList(attributes);
        }

        @Override
        public Iterator<X3PAttribute> iterator() {
            return attributes.iterator();
        }

        @Override
        public String get(String localName) {
            // Only the local part is compared, so the namespace is ignored; when two attributes
            // share a local name, the first in document order wins.
            for (X3PAttribute attribute : attributes) {
                if (attribute.getName().getLocalPart().equals(localName)) {
                    return attribute.getValue();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return attributes.toString();
        }

        private final List<X3PAttribute> attributes;
    }

    private static final class StaxReader implements X3PReader {

        StaxReader(InputStream in, XMLStreamReader xml) {
            this.in = in;
            this.xml = xml;
        }

        @Override
        public void setHandler(X3PHandler handler) {
            this.handler = handler;
        }

        @Override
        public boolean next() throws IOException {
            if (ended) {
                return false;
            }
            try {
                if (!started) {
                    started = true;
                    handler.startDocument();
                    return true;
                }
                if (!xml.hasNext()) {
                    // ended is set before endDocument on both paths that finish the document, so
                    // endDocument fires once.
                    ended = true;
                    handler.endDocument();
                    return true;
                }
                switch (xml.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Prefix mappings come before startElement, as in SAX; a null prefix or URI
                    // (the default namespace) is passed as "".
                    for (int i = 0; i < xml.getNamespaceCount(); i++) {
                        handler.startPrefixMapping(nonNull(xml.getNamespacePrefix(i)), nonNull(xml.getNamespaceURI(i)));
                    }
                    List<X3PAttribute> attributes = new ArrayList<>();
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        attributes.add(new Attribute(xml.getAttributeName(i), xml.getAttributeValue(i)));
                    }
                    handler.startElement(xml.getName(), new Attributes(attributes));
                    // depth counts open elements so that text outside the root can be dropped
                    // below.
                    depth++;
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // The namespace declarations going out of scope are reported after endElement,
                    // mirroring the order used at the start tag.
                    depth--;
                    handler.endElement(xml.getName());
                    for (int i = 0; i < xml.getNamespaceCount(); i++) {
                        handler.endPrefixMapping(nonNull(xml.getNamespacePrefix(i)));
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    if (depth == 0) {
                        // white space outside the root element is not content
                        break;
                    }
                    // The handler receives a slice of the reader's own buffer, which StAX may
                    // reuse, so a handler must copy the text before the next call.
                    handler.characters(xml.getTextCharacters(), xml.getTextStart(), xml.getTextLength());
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    handler.processingInstruction(xml.getPITarget(), xml.getPIData());
                    break;
                case XMLStreamConstants.ENTITY_REFERENCE:
                    handler.skippedEntity(xml.getLocalName());
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    ended = true;
                    handler.endDocument();
                    break;
                default:
                    // comments, the document type and the like carry nothing a handler receives
                }
                return true;
            } catch (XMLStreamException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // Whatever the StAX close does, the finally block still closes the underlying
                // stream.
                xml.close();
            } catch (XMLStreamException e) {
                // the stream below is closed anyway
            } finally {
                in.close();
            }
        }

        private static String nonNull(String text) {
            return text == null ? "" : text;
        }

        private final InputStream in;
        private final XMLStreamReader xml;
        /**
         * A handler is always present, so next can be called before setHandler.
         */
        private X3PHandler handler = new X3PHandlerAdaptor();
        private boolean started;
        private boolean ended;
        private int depth;
    }

    private static final class XMLWriter implements X3PHandler {

        XMLWriter(Writer out, X3PWriterOptions options) {
            this.out = out;
            this.options = options;
            // The base scope binds the empty prefix to no namespace, so an unprefixed element in
            // no namespace gets no xmlns attribute.
            scopes.push(Collections.singletonMap(XMLConstants.DEFAULT_NS_PREFIX, XMLConstants.NULL_NS_URI));
        }

        @Override
        public void startDocument() {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        @Override
        public void endDocument() {
            if (options.indenting()) {
                write("\n");
            }
            try {
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            // Mappings wait here until the next startElement writes them as declarations on that
            // tag; endPrefixMapping does nothing because each scope is popped with its element.
            pending.put(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) {
        }

        @Override
        public void startElement(QName name, X3PAttributes attributes) {
            // The parent is read before flushText, which with beforeChild set drops
            // whitespace-only text when indenting, since a newline and tabs take its place.
            Frame parent = elements.peek();
            flushText(true);
            closeStartTag();
            if (parent != null) {
                parent.children = true;
            }
            // When indenting, the root goes on a new line only if something, such as the XML
            // declaration, is already written; a child does so only when its parent holds no text,
            // so mixed content keeps its exact spacing.
            if (options.indenting() && (parent == null ? written : !parent.text)) {
                newLine(elements.size());
            }
            // The scope is copied so this element's declarations reach its descendants but not its
            // siblings; endElement pops it.
            Map<String, String> scope = new HashMap<>(scopes.peek());
            StringBuilder declarations = new StringBuilder();
            for (Map.Entry<String, String> mapping : pending.entrySet()) {
                declare(scope, declarations, mapping.getKey(), mapping.getValue());
            }
            pending.clear();
            // The element's own prefix is declared after the pending mappings, and only if the
            // scope does not already bind it to the same URI.
            declare(scope, declarations, name.getPrefix(), name.getNamespaceURI());
            StringBuilder tag = new StringBuilder("<").append(qualified(name)).append(declarations);
            for (X3PAttribute attribute : attributes) {
                QName attributeName = attribute.getName();
                // Unprefixed attributes are in no namespace, so only a prefixed, namespaced
                // attribute may need a declaration, appended just before it in the tag.
                if (!attributeName.getNamespaceURI().isEmpty() && !attributeName.getPrefix().isEmpty()) {
                    declare(scope, tag, attributeName.getPrefix(), attributeName.getNamespaceURI());
                }
                tag.append(' ').append(qualified(attributeName)).append("=\"").append(escape(attribute.getValue(), true)).append('"');
            }
            write(tag.toString());
            // The start tag stays open so an element that gets no content can be closed as "/>".
            open = true;
            X3PPath path = parent == null ? X3PPath.path(name) : X3PPath.path(parent.path, name);
            elements.push(new Frame(name, path));
            scopes.push(scope);
        }

        @Override
        public void endElement(QName name) {
            flushText(false);
            Frame frame = elements.pop();
            scopes.pop();
            // startElement(a) then endElement(a) writes <a/>; with text between them, flushText
            // first writes ">" through closeStartTag, giving <a>x</a>.
            if (open) {
                write("/>");
                open = false;
            } else {
                // The end tag gets its own line only for an element that had child elements and no
                // text.
                if (options.indenting() && frame.children && !frame.text) {
                    newLine(elements.size());
                }
                write("</" + qualified(frame.name) + ">");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside every element is dropped; inside, consecutive calls build up one run,
            // which is escaped or wrapped at the next tag.
            if (!elements.isEmpty()) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void processingInstruction(String target, String data) {
            flushText(true);
            closeStartTag();
            write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
        }

        @Override
        public void skippedEntity(String name) {
            flushText(false);
            closeStartTag();
            write("&" + name + ";");
        }

        private void flushText(boolean beforeChild) {
            if (text.length() == 0) {
                return;
            }
            Frame frame = elements.peek();
            String value = text.toString();
            text.setLength(0);
            // When indenting, a whitespace-only run is dropped if it comes before a child or after
            // children: in "<a>\n <b/>\n</a>" both runs go, the first at startElement(b) and the
            // second at endElement(a), where frame.children is true.
            if (options.indenting() && value.trim().isEmpty() && (beforeChild || frame.children)) {
                return;
            }
            closeStartTag();
            // Marking the frame as holding text stops the newlines that indenting would add before
            // later children and the end tag.
            frame.text = true;
            if (options.isCData(frame.path)) {
                // A "]]>" inside the text is split across two sections: "a]]>b" becomes
                // <![CDATA[a]]]]><![CDATA[>b]]>.
                write("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
            } else {
                write(escape(value, false));
            }
        }

        private void closeStartTag() {
            if (open) {
                write(">");
                open = false;
            }
        }

        private void newLine(int depth) {
            StringBuilder b = new StringBuilder("\n");
            // Each level adds options.indent() tabs: depth 2 with indent 1 gives a newline and two
            // tabs.
            for (int i = 0; i < depth * options.indent(); i++) {
                b.append('\t');
            }
            write(b.toString());
        }

        private void write(String s) {
            try {
                out.write(s);
                // written records that some output exists, which decides whether the root element
                // starts on a new line.
                written = true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static void declare(Map<String, String> scope, StringBuilder b, String prefix, String uri) {
            String current = scope.get(prefix);
            // A declaration is needed when the prefix is unbound and either the prefix or the URI
            // is non-empty, or when it is bound to another URI; for p:x in urn:a over the base
            // scope this appends xmlns:p="urn:a". The xml prefix is never declared.
            if (current == null ? !uri.isEmpty() || !prefix.isEmpty() : !current.equals(uri)) {
                if (prefix.isEmpty()) {
                    b.append(" xmlns=\"");
                } else if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
                    return;
                } else {
                    b.append(" xmlns:").append(prefix).append("=\"");
                }
                b.append(escape(uri, true)).append('"');
                scope.put(prefix, uri);
            }
        }

        private static String qualified(QName name) {
            return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart();
        }

        /**
         * In attributes, quotes, newlines and tabs become character references, since XML parsers
         * turn raw newlines and tabs in attribute values into spaces; '\r' is always escaped so
         * that line-end normalization cannot change it.
         */
        private static String escape(String s, boolean attribute) {
            StringBuilder b = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    b.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    b.append("&#13;");
                    break;
                case '\t':
                    b.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    b.append(c);
                }
            }
            return b.toString();
        }

        private static final class Frame {
            Frame(QName name, X3PPath path) {
                this.name = name;
                this.path = path;
            }

            final QName name;
            final X3PPath path;
            /**
             * children and text record what the element has held so far; endElement and flushText
             * use them for the indenting choices.
             */
            boolean children;
            boolean text;
        }

        private final Writer out;
        private final X3PWriterOptions options;
        private final Deque<Frame> elements = new ArrayDeque<>();
        private final Deque<Map<String, String>> scopes = new ArrayDeque<>();
        private final Map<String, String> pending = new LinkedHashMap<>();
        private final StringBuilder text = new StringBuilder();
        private boolean open;
        private boolean written;
    }

    private static final class EventStream extends InputStream {

        EventStream(Iterator<Event> events, X3PWriterOptions options) {
            this.events = events;
            // The writer writes into a StringWriter that read drains chunk by chunk.
            this.writer = new XMLWriter(text, options);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // The byte is masked to 0–255, so -1 stays free to mean the end of the stream.
            return n == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // A new chunk is made only when the last is fully used; once events run out with
            // nothing buffered, fill returns false and read returns -1.
            while (position == chunk.length) {
                if (!fill()) {
                    return -1;
                }
            }
            int n = Math.min(len, chunk.length - position);
            System.arraycopy(chunk, position, b, off, n);
            position += n;
            return n;
        }

        private boolean fill() throws IOException {
            try {
                // Events are fired until one produces text, so only a few events' output is held
                // at once; events that write nothing just let the loop continue.
                while (text.getBuffer().length() == 0 && events.hasNext()) {
                    events.next().fire(writer);
                }
            } catch (UncheckedIOException e) {
                // Write failures come back as their original IOException; any other runtime
                // failure is wrapped, so callers see only IOException.
                throw e.getCause();
            } catch (RuntimeException e) {
                throw new IOException(e.getMessage(), e);
            }
            if (text.getBuffer().length() == 0) {
                return false;
            }
            // The whole buffered text is encoded in one go, so no character, surrogate pair
            // included, is split between chunks.
            chunk = text.toString().getBytes(StandardCharsets.UTF_8);
            position = 0;
            text.getBuffer().setLength(0);
            return true;
        }

        @Override
        public void close() throws IOException {
            // Only an AutoCloseable iterator has anything to close; checked exceptions other than
            // IOException are wrapped.
            if (events instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) events).close();
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }

        private final Iterator<Event> events;
        private final java.io.StringWriter text = new java.io.StringWriter();
        private final XMLWriter writer;
        private byte[] chunk = new byte[0];
        private int position;
    }
}

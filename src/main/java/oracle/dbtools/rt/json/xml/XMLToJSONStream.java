/*
 * Reads an XML document and streams it as JSON. The JSON is an object with one member, named after the root
 * element. An element becomes an object whose members are its attributes (named "@" + attribute name), its
 * namespace where it differs from its parent's ("@xmlns"), its text where it also has attributes or child
 * elements ("#text") and its child elements (named by local name). An element with neither attributes nor
 * child elements becomes its text. Child elements of the same name become an array when there is more than one
 * of them or when the profile says the path holds multiple elements. An href attribute of an element the profile
 * selects is resolved against the document base and made to ask for JSON. JSON2X3PReader reads this form back.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PAttribute;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PElement;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.json.JSONFormatter;

public class XMLToJSONStream extends InputStream
{
    /**
     * @param reader the XML document, closed with this stream
     * @param documentBase the URI of the document, for resolving links; may be null
     * @param profile the rules for this kind of document
     */
    public XMLToJSONStream(X3PReader reader, String documentBase, JSONProfile profile)
    {
        this.reader = reader;
        this.documentBase = documentBase;
        this.profile = profile;
    }

    @Override
    public int read() throws IOException
    {
        json();
        return json.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        json();
        return json.read(b, off, len);
    }

    @Override
    public int available() throws IOException
    {
        return json == null ? 0 : json.available();
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    private void json() throws IOException
    {
        if (json != null)
        {
            return;
        }
        TreeBuilder tree = new TreeBuilder();
        reader.setHandler(tree);
        while (reader.next())
        {
            // the handler builds the tree
        }
        StringWriter text = new StringWriter();
        JSONFormatter formatter = new JSONFormatter(text);
        formatter.startObject();
        if (tree.root != null)
        {
            formatter.name(tree.root.name.getLocalPart());
            element(formatter, tree.root, "");
        }
        formatter.endObject();
        json = new java.io.ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void element(JSONFormatter formatter, Element element, String parentNamespace)
    {
        String namespace = element.name.getNamespaceURI();
        boolean hasAttributes = element.attributes.iterator().hasNext() || !namespace.equals(parentNamespace);
        String text = element.text.toString();
        if (!hasAttributes && element.children.isEmpty())
        {
            formatter.value(text);
            return;
        }
        formatter.startObject();
        if (!namespace.equals(parentNamespace))
        {
            formatter.name(ATTRIBUTE + XMLNS).value(namespace);
        }
        for (X3PAttribute attribute : element.attributes)
        {
            QName name = attribute.getName();
            String value = attribute.getValue();
            if (HREF.equals(name.getLocalPart()) && name.getNamespaceURI().isEmpty() && profile.rewriteHref(element))
            {
                value = XMLToJSON.mutatePath(resolve(value));
            }
            String prefix = name.getPrefix();
            formatter.name(ATTRIBUTE + (prefix.isEmpty() ? "" : prefix + ":") + name.getLocalPart()).value(value);
        }
        if (element.children.isEmpty() ? text.length() > 0 : text.trim().length() > 0)
        {
            formatter.name(TEXT).value(text);
        }
        Map<QName, List<Element>> groups = new LinkedHashMap<QName, List<Element>>();
        for (Element child : element.children)
        {
            List<Element> group = groups.get(child.name);
            if (group == null)
            {
                group = new ArrayList<Element>();
                groups.put(child.name, group);
            }
            group.add(child);
        }
        for (Map.Entry<QName, List<Element>> group : groups.entrySet())
        {
            List<Element> children = group.getValue();
            formatter.name(group.getKey().getLocalPart());
            if (children.size() > 1 || profile.hasMultipleElements(children.get(0).path))
            {
                formatter.startArray();
                for (Element child : children)
                {
                    element(formatter, child, namespace);
                }
                formatter.endArray();
            }
            else
            {
                element(formatter, children.get(0), namespace);
            }
        }
        formatter.endObject();
    }

    private String resolve(String href)
    {
        if (documentBase == null)
        {
            return href;
        }
        try
        {
            return URI.create(documentBase).resolve(href).toString();
        }
        catch (IllegalArgumentException e)
        {
            // not a URI reference: kept as it is
            return href;
        }
    }

    static final String ATTRIBUTE = "@";
    static final String XMLNS = "xmlns";
    static final String TEXT = "#text";
    private static final String HREF = "href";

    private static final class Element implements X3PElement
    {
        Element(QName name, X3PPath path, X3PAttributes attributes)
        {
            this.name = name;
            this.path = path;
            this.attributes = attributes;
        }

        @Override
        public X3PPath path()
        {
            return path;
        }

        final QName name;
        final X3PPath path;
        final X3PAttributes attributes;
        final List<Element> children = new ArrayList<Element>();
        final StringBuilder text = new StringBuilder();
    }

    private static final class TreeBuilder extends X3PHandlerAdaptor
    {
        @Override
        public void startElement(QName name, X3PAttributes attributes)
        {
            Element parent = open.peek();
            Element element = new Element(name, parent == null ? X3PPath.path(name) : X3PPath.path(parent.path, name),
                    attributes);
            if (parent == null)
            {
                root = element;
            }
            else
            {
                parent.children.add(element);
            }
            open.push(element);
        }

        @Override
        public void endElement(QName name)
        {
            open.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            Element element = open.peek();
            if (element != null)
            {
                element.text.append(ch, start, length);
            }
        }

        private final Deque<Element> open = new ArrayDeque<Element>();
        private Element root;
    }

    private final X3PReader reader;
    private final String documentBase;
    private final JSONProfile profile;
    private InputStream json;
}

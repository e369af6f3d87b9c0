/*
 * Turns a JSON text of the form XMLToJSONStream writes back into the events of an XML document. The JSON must
 * be an object with one member, named after the root element. In an element's object, "@xmlns" gives the
 * element's namespace (inherited by its children), other "@" members its attributes, "#text" its text, and
 * every other member a child element: an object is an element, an array repeats the element once per item, a
 * string, number or boolean is an element holding that text, null is left out. Text that breaks these rules
 * raises IllegalStateException.
 */
package oracle.dbtools.rt.json.xml;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.impl.Event;
import oracle.dbtools.plugin.api.json.JSONToken;

public abstract class JSON2X3PReader
{
    private JSON2X3PReader()
    {
    }

    /**
     * @param json the tokens of the JSON text, read when the first event is asked for
     * @return the events of the XML document
     */
    public static Iterator<Event> transform(Iterator<JSONToken> json)
    {
        // Nothing is read here; the tokens are consumed on the first hasNext() or next().
        return new Events(json);
    }

    private static final class Events implements Iterator<Event>, Closeable
    {
        Events(Iterator<JSONToken> json)
        {
            this.json = json;
        }

        @Override
        public boolean hasNext()
        {
            return events().hasNext();
        }

        @Override
        public Event next()
        {
            return events().next();
        }

        @Override
        public void close() throws IOException
        {
            // Closes the token source even if no event was read.
            Closeables.close(json);
        }

        private Iterator<Event> events()
        {
            // Builds every event on first use, so the whole JSON text is read and checked before
            // the first event is returned, and any IllegalStateException comes from that first
            // call.
            if (events == null)
            {
                events = document(json).iterator();
            }
            return events;
        }

        private final Iterator<JSONToken> json;
        private Iterator<Event> events;
    }

    private static List<Event> document(Iterator<JSONToken> json)
    {
        if (!json.hasNext())
        {
            throw new IllegalStateException("The JSON text is empty");
        }
        Object value = value(json, json.next());
        // A second top-level value, e.g. {"a":1} {"b":2}, is rejected.
        if (json.hasNext())
        {
            throw new IllegalStateException("Unexpected JSON text after the document");
        }
        if (!(value instanceof Members) || ((Members) value).size() != 1)
        {
            throw new IllegalStateException("Expected a JSON object with one member, named after the root element");
        }
        Map.Entry<String, Object> root = ((Members) value).get(0);
        // An array or null root is refused, since neither gives a single root element.
        if (!(root.getValue() instanceof Members) && !isText(root.getValue()))
        {
            throw new IllegalStateException("The root element " + root.getKey() + " must be an object or a value");
        }
        List<Event> events = new ArrayList<Event>();
        events.add(Event.startDocument());
        // The root starts in the empty namespace; only an @xmlns member gives it, and through it
        // its children, another one.
        element(events, root.getKey(), root.getValue(), "");
        events.add(Event.endDocument());
        return events;
    }

    private static void element(List<Event> events, String name, Object value, String namespace)
    {
        if (value == null)
        {
            // Returns before the name check, so a null value under any key, even one that is not
            // an XML name, adds nothing.
            return;
        }
        if (value instanceof Items)
        {
            // Each item becomes a sibling element of the same name, e.g. {"a":[1,2]} gives
            // <a>1</a><a>2</a>; an empty array gives nothing, and the name is checked in each
            // item's call.
            for (Object item : (Items) value)
            {
                if (item instanceof Items)
                {
                    throw new IllegalStateException("An array in an array cannot be an element: " + name);
                }
                element(events, name, item, namespace);
            }
            return;
        }
        if (!XML_NAME.matcher(name).matches())
        {
            throw new IllegalStateException("Not an XML name: " + name);
        }
        // A scalar becomes an element with no attributes holding only its text, in the inherited
        // namespace.
        if (!(value instanceof Members))
        {
            QName qname = new QName(namespace, name);
            events.add(Event.startElement(qname, X3PFactory.attributes()));
            events.add(Event.characters(text(value)));
            events.add(Event.endElement(qname));
            return;
        }
        Members members = (Members) value;
        String elementNamespace = namespace;
        List<String> attributes = new ArrayList<String>();
        // First pass over the attribute members: the start event needs every attribute and the
        // namespace, and the JSON may list them after child members.
        for (Map.Entry<String, Object> member : members)
        {
            String key = member.getKey();
            if (!key.startsWith(XMLToJSONStream.ATTRIBUTE))
            {
                continue;
            }
            Object attribute = member.getValue();
            if (attribute != null && !isText(attribute))
            {
                throw new IllegalStateException("The attribute " + key + " must be a value");
            }
            String attributeName = key.substring(1);
            if (XMLToJSONStream.XMLNS.equals(attributeName))
            {
                // A null @xmlns puts the element in no namespace instead of its parent's.
                elementNamespace = attribute == null ? "" : text(attribute);
            }
            else if (attribute != null)
            {
                // One colon is removed before the check, so a prefixed name like xml:lang passes,
                // while "a:b:c" or a bare "@" (empty name) fails.
                if (!XML_NAME.matcher(attributeName.replaceFirst(":", "")).matches())
                {
                    throw new IllegalStateException("Not an XML name: " + attributeName);
                }
                // Names and values alternate in one flat list, the form passed to
                // X3PFactory.attributes below.
                attributes.add(attributeName);
                attributes.add(text(attribute));
            }
        }
        QName qname = new QName(elementNamespace, name);
        events.add(Event.startElement(qname, X3PFactory.attributes(attributes.toArray(new String[attributes.size()]))));
        // Second pass in member order, so text and child elements interleave as the JSON lists
        // them; attribute members are skipped here.
        for (Map.Entry<String, Object> member : members)
        {
            String key = member.getKey();
            if (XMLToJSONStream.TEXT.equals(key))
            {
                if (member.getValue() != null)
                {
                    if (!isText(member.getValue()))
                    {
                        throw new IllegalStateException("The text of " + name + " must be a value");
                    }
                    events.add(Event.characters(text(member.getValue())));
                }
            }
            else if (!key.startsWith(XMLToJSONStream.ATTRIBUTE))
            {
                // Children inherit this element's namespace, including one set by its own @xmlns.
                element(events, key, member.getValue(), elementNamespace);
            }
        }
        events.add(Event.endElement(qname));
    }

    private static boolean isText(Object value)
    {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }

    private static String text(Object value)
    {
        // The plain form keeps a BigDecimal out of exponent notation: 1E+3 is written as 1000.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /*
     * Reads the value starting with the token: Members for an object, Items for an array, else the scalar
     * (null for JSON null).
     */
    private static Object value(Iterator<JSONToken> json, JSONToken token)
    {
        switch (token.type())
        {
        case START_OBJECT:
            Members members = new Members();
            // Reads name/value pairs until END_OBJECT, the token after each name starting its
            // value; a list keeps member order and duplicate names, so {"a":1,"a":2} yields two a
            // elements.
            for (JSONToken next = nextToken(json); next.type() != JSONToken.Type.END_OBJECT; next = nextToken(json))
            {
                String name = next.propertyName();
                members.add(new AbstractMap.SimpleImmutableEntry<String, Object>(name, value(json, nextToken(json))));
            }
            return members;
        case START_ARRAY:
            Items items = new Items();
            // Each token up to END_ARRAY starts one item, which may itself be an object or array.
            for (JSONToken next = nextToken(json); next.type() != JSONToken.Type.END_ARRAY; next = nextToken(json))
            {
                items.add(value(json, next));
            }
            return items;
        case STRING_VALUE:
            return token.stringValue();
        case NUMERIC_VALUE:
            return token.numberValue();
        case BOOLEAN_VALUE:
            return token.booleanValue();
        case NULL_VALUE:
            return null;
        default:
            // A token that cannot start a value, such as END_OBJECT inside an array, ends here.
            throw new IllegalStateException("Unexpected JSON token " + token.type());
        }
    }

    private static JSONToken nextToken(Iterator<JSONToken> json)
    {
        try
        {
            return json.next();
        }
        catch (NoSuchElementException e)
        {
            // Running out of tokens mid-value raises the same exception as other malformed input.
            throw new IllegalStateException("Unexpected end of the JSON text");
        }
    }

    /**
     * A letter or underscore, then letters, digits, underscores, dots or hyphens: "item-1" passes,
     * while "2a" and "ns:a" fail.
     */
    private static final Pattern XML_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.\\-]*");

    /**
     * Members and Items are both lists; separate types let instanceof tell an object value from an
     * array value.
     */
    private static final class Members extends ArrayList<Map.Entry<String, Object>>
    {
        private static final long serialVersionUID = 1L;
    }

    private static final class Items extends ArrayList<Object>
    {
        private static final long serialVersionUID = 1L;
    }
}

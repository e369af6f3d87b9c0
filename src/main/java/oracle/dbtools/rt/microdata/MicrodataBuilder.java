/*
 * Collects the microdata items of an HTML document as its elements are read: enter and exit bracket an item,
 * text, uri and timestamp add property values to the item being read. An item entered with property names is
 * a value of those properties of the enclosing item; one without them (or with no enclosing item) is a
 * top-level item. URI values are resolved against the document's base.
 */
package oracle.dbtools.rt.microdata;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MicrodataBuilder
{
    /**
     * The kinds of property value.
     */
    public static enum Kind
    {
        TEXT, URI, TIMESTAMP
    }

    /**
     * @param base the URI of the document, or null when relative URIs stay as they are
     */
    public static MicrodataBuilder microdata(URI base)
    {
        return new MicrodataBuilder(base);
    }

    private MicrodataBuilder(URI base)
    {
        this.base = base;
    }

    /**
     * Starts an item.
     * @param type the item's types (itemtype, space separated), or null
     * @param id the item's global identifier (itemid), or null
     * @param names the properties of the enclosing item the item is a value of, or null for a top-level item
     */
    public void enter(String type, String id, String[] names)
    {
        Item item = new Item(split(type), id == null ? null : uri(id));
        Item parent = items.peek();
        if (parent == null || names == null)
        {
            topLevel.add(item);
        }
        else
        {
            parent.add(item, names);
        }
        items.push(item);
    }

    /**
     * Ends the item started last.
     */
    public void exit()
    {
        items.pop();
    }

    public void text(String value, String[] names)
    {
        add(value, names);
    }

    public void uri(String value, String[] names)
    {
        add(value.isEmpty() ? value : uri(value.trim()), names);
    }

    public void timestamp(String value, String[] names)
    {
        add(value.trim(), names);
    }

    /**
     * @return the top-level items, in document order
     */
    public List<Item> items()
    {
        return Collections.unmodifiableList(topLevel);
    }

    private void add(Object value, String[] names)
    {
        Item item = items.peek();
        if (item != null && names != null)
        {
            item.add(value, names);
        }
    }

    private String uri(String value)
    {
        if (base == null)
        {
            return value;
        }
        try
        {
            return base.resolve(value).toString();
        }
        catch (IllegalArgumentException e)
        {
            // not a URI reference: kept as it is
            return value;
        }
    }

    private static List<String> split(String type)
    {
        List<String> types = new ArrayList<String>();
        if (type != null)
        {
            for (String t : type.trim().split("\\s+"))
            {
                if (!t.isEmpty())
                {
                    types.add(t);
                }
            }
        }
        return types;
    }

    /**
     * A microdata item: its types, its id and its properties, each with its values (text or items) in document
     * order.
     */
    public static final class Item
    {
        Item(List<String> types, String id)
        {
            this.types = types;
            this.id = id;
        }

        public List<String> types()
        {
            return Collections.unmodifiableList(types);
        }

        public String id()
        {
            return id;
        }

        public Map<String, List<Object>> properties()
        {
            return Collections.unmodifiableMap(properties);
        }

        void add(Object value, String[] names)
        {
            for (String name : names)
            {
                List<Object> values = properties.get(name);
                if (values == null)
                {
                    values = new ArrayList<Object>();
                    properties.put(name, values);
                }
                values.add(value);
            }
        }

        private final List<String> types;
        private final String id;
        private final Map<String, List<Object>> properties = new LinkedHashMap<String, List<Object>>();
    }

    private final URI base;
    private final List<Item> topLevel = new ArrayList<Item>();
    private final Deque<Item> items = new ArrayDeque<Item>();
}

/*
 * Turns the items a MicrodataBuilder collected into the JSON form of microdata:
 * {"items":[{"type":[...],"id":"...","properties":{"name":[values]}}]}, where a value is a string or an item.
 * "type" and "id" are left out when the item has none. The result is a value JSONBuilder.render writes.
 */
package oracle.dbtools.rt.microdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Transform;

public class MicrodataToJson implements Transform<MicrodataBuilder, Map<String, Object>>
{
    @Override
    public Map<String, Object> apply(MicrodataBuilder microdata)
    {
        List<Object> items = new ArrayList<Object>();
        for (MicrodataBuilder.Item item : microdata.items())
        {
            items.add(item(item));
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("items", items);
        return json;
    }

    private Map<String, Object> item(MicrodataBuilder.Item item)
    {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        if (!item.types().isEmpty())
        {
            json.put("type", item.types());
        }
        if (item.id() != null)
        {
            json.put("id", item.id());
        }
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<Object>> property : item.properties().entrySet())
        {
            List<Object> values = new ArrayList<Object>();
            for (Object value : property.getValue())
            {
                values.add(value instanceof MicrodataBuilder.Item ? item((MicrodataBuilder.Item) value) : value);
            }
            properties.put(property.getKey(), values);
        }
        json.put("properties", properties);
        return json;
    }
}

// Text with {name} placeholders, filled in with values by name. Placeholders without a value, and
// braces that are not placeholders, stay as they are; a null value fills in as nothing.
package oracle.dbtools.common.util;

import java.util.Map;

public final class Template {

    public Template(String text) {
        this.text = text;
    }

    public String encode(Map<String, String> values) {
        StringBuilder b = new StringBuilder(text.length());
        int from = 0;
        while (true) {
            int open = text.indexOf('{', from);
            int close = open == -1 ? -1 : text.indexOf('}', open + 1);
            if (close == -1) {
                break;
            }
            String name = text.substring(open + 1, close);
            if (name.indexOf('{') != -1) {
                // not a placeholder: go on from the later brace
                b.append(text, from, open + 1);
                from = open + 1;
                continue;
            }
            b.append(text, from, open);
            if (values.containsKey(name)) {
                String value = values.get(name);
                if (value != null) {
                    b.append(value);
                }
            } else {
                b.append(text, open, close + 1);
            }
            from = close + 1;
        }
        b.append(text, from, text.length());
        return b.toString();
    }

    /**
     * @param nameValuePairs names and their values, alternately
     */
    public String encode(String... nameValuePairs) {
        return encode(Maps.toMap(nameValuePairs));
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}

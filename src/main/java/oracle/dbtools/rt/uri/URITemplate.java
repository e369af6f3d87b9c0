// A URI template such as "employees/{id}" or "sign-on?r={id}": matches paths, decodes their parameter values and
// fills its parameters in. In the path part a parameter stands for one non-empty segment; in the query part for a
// value (after '=') or, alone, for the whole query. A template without a query ignores a path's query string.
// Its priority ranks matching templates: the given priority first, then the number of literal characters.
package oracle.dbtools.rt.uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class URITemplate {

    URITemplate(String pattern, int priority) {
        this.pattern = pattern;
        this.explicitPriority = priority;
        StringBuilder regex = new StringBuilder("^");
        List<String> names = new ArrayList<>();
        int literals = 0;
        boolean inQuery = false;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close != -1) {
                names.add(pattern.substring(i + 1, close));
                if (!inQuery) {
                    regex.append("([^/?]+)");
                } else if (i > 0 && pattern.charAt(i - 1) == '=') {
                    regex.append("([^&]*)");
                } else {
                    regex.append("(.*)");
                }
                i = close + 1;
            } else {
                if (c == '?') {
                    inQuery = true;
                }
                regex.append(Pattern.quote(String.valueOf(c)));
                literals++;
                i++;
            }
        }
        regex.append('$');
        this.hasQuery = inQuery;
        this.regex = Pattern.compile(regex.toString());
        this.parameters = Collections.unmodifiableList(names);
        this.priority = explicitPriority * 1000 + Math.min(literals, 999);
    }

    public boolean matches(String path) {
        return path != null && regex.matcher(subject(path)).matches();
    }

    /** The parameter values of a matching path, percent-decoded; an empty map if the path does not match. */
    public Map<String, String> decode(String path) {
        Map<String, String> values = new LinkedHashMap<>();
        if (path != null) {
            Matcher m = regex.matcher(subject(path));
            if (m.matches()) {
                for (int i = 0; i < parameters.size(); i++) {
                    values.put(parameters.get(i), percentDecode(m.group(i + 1)));
                }
            }
        }
        return values;
    }

    /** The template with the parameter filled in (as given); other parameters stay as they are. */
    public String encode(String name, String value) {
        return encode(Collections.singletonMap(name, value));
    }

    /** The template with its parameters filled in (as given); parameters without a value stay as they are. */
    public String encode(Map<String, String> values) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close != -1) {
                String name = pattern.substring(i + 1, close);
                String value = values.get(name);
                b.append(value == null ? pattern.substring(i, close + 1) : value);
                i = close + 1;
            } else {
                b.append(c);
                i++;
            }
        }
        return b.toString();
    }

    public Collection<String> parameters() {
        return parameters;
    }

    public int priority() {
        return priority;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof URITemplate && ((URITemplate) obj).pattern.equals(pattern)
                && ((URITemplate) obj).explicitPriority == explicitPriority;
    }

    @Override
    public int hashCode() {
        return pattern.hashCode() * 31 + explicitPriority;
    }

    @Override
    public String toString() {
        return pattern;
    }

    private String subject(String path) {
        if (!hasQuery) {
            int query = path.indexOf('?');
            if (query != -1) {
                return path.substring(0, query);
            }
        }
        return path;
    }

    private static String percentDecode(String text) {
        if (text.indexOf('%') == -1) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%' && isHex(text, i + 1) && isHex(text, i + 2)) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                b.append(c);
                i++;
            }
        }
        if (bytes.size() > 0) {
            b.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    private static boolean isHex(String text, int index) {
        return index < text.length() && Character.digit(text.charAt(index), 16) != -1;
    }

    private final String pattern;
    private final int explicitPriority;
    private final int priority;
    private final boolean hasQuery;
    private final Pattern regex;
    private final List<String> parameters;
}

// SQL text with named binds (:name) rewritten to JDBC markers, plus the declared types of its binds.
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Statement {

    /** Whether a statement reads rows or is executed as a call (DML, procedural block). */
    public enum Type {
        QUERY, CALL
    }

    /** A bind parameter of the statement: its name, the Java type of its value and its direction. */
    public static final class Parameter {
        Parameter(String name, Class<?> type, ParameterAccess access) {
            this.name = name;
            this.type = type;
            this.access = access;
        }

        public String name() {
            return name;
        }

        public Class<?> type() {
            return type;
        }

        public ParameterAccess access() {
            return access;
        }

        @Override
        public String toString() {
            return name + " " + type.getSimpleName() + " " + access;
        }

        private final String name;
        private final Class<?> type;
        private final ParameterAccess access;
    }

    Statement(String text, Map<String, Parameter> declared) {
        this.text = text;
        List<String> positions = new ArrayList<>();
        this.jdbcText = rewrite(text, positions);
        this.positions = Collections.unmodifiableList(positions);
        Map<String, Parameter> params = new LinkedHashMap<>();
        for (String name : positions) {
            String key = key(name);
            if (!params.containsKey(key)) {
                Parameter p = declared.get(key);
                params.put(key, p != null ? p : new Parameter(name, Object.class, ParameterAccess.IN));
            }
        }
        this.parameters = Collections.unmodifiableMap(params);
    }

    /**
     * @return the bind parameter of that name
     * @throws IllegalArgumentException when the statement text has no such bind
     */
    public Parameter parameter(String name) {
        Parameter p = parameters.get(key(name));
        if (p == null) {
            throw new IllegalArgumentException("No bind parameter :" + name + " in: " + text);
        }
        return p;
    }

    /** @return true if the statement text binds every one of the names */
    public boolean usesParameters(String... names) {
        for (String name : names) {
            if (!parameters.containsKey(key(name))) {
                return false;
            }
        }
        return true;
    }

    /** @return the bind parameters in the order they first appear */
    public Iterable<Parameter> parameters() {
        return parameters.values();
    }

    /** @return the name bound at each JDBC marker, in order (a name bound twice appears twice) */
    public List<String> positions() {
        return positions;
    }

    /** @return the text with every named bind replaced by a JDBC marker */
    public String jdbcText() {
        return jdbcText;
    }

    @Override
    public String toString() {
        return text;
    }

    static String key(String name) {
        return name.toLowerCase();
    }

    /*
     * Replaces each :name outside quoted text and comments with ?, recording the names in order.
     * ':=' (assignment) and '::' (cast) are not binds.
     */
    private static String rewrite(String sql, List<String> names) {
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                while (end != -1 && end + 1 < n && sql.charAt(end + 1) == c) {
                    end = sql.indexOf(c, end + 2);
                }
                end = end == -1 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end == -1 ? n : end;
                out.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end == -1 ? n : end + 2;
                out.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < n && isNameStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < n && isNamePart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private final String text;
    private final String jdbcText;
    private final List<String> positions;
    private final Map<String, Parameter> parameters;
}

// A path and its query string, as name/value parameters kept in order. Instances are immutable;
// unchanged parameters keep their original encoding.
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryString {

    /**
     * @param pathWithQuery a path, optionally followed by '?' and a query string
     */
    public static QueryString parse(String pathWithQuery) {
        int q = pathWithQuery.indexOf('?');
        if (q == -1) {
            return new QueryString(pathWithQuery, Collections.<Parameter>emptyList());
        }
        List<Parameter> parameters = new ArrayList<>();
        for (String segment : pathWithQuery.substring(q + 1).split("&")) {
            if (!segment.isEmpty()) {
                int eq = segment.indexOf('=');
                if (eq == -1) {
                    parameters.add(new Parameter(segment, null));
                } else {
                    parameters.add(new Parameter(segment.substring(0, eq), segment.substring(eq + 1)));
                }
            }
        }
        return new QueryString(pathWithQuery.substring(0, q), parameters);
    }

    private QueryString(String path, List<Parameter> parameters) {
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * @return the decoded value of the first parameter of the name ("" when it has no value), or null
     */
    public String get(String name) {
        for (Parameter p : parameters) {
            if (p.name().equals(name)) {
                return p.value();
            }
        }
        return null;
    }

    /** A copy without the parameters of the name. */
    public QueryString remove(String name) {
        List<Parameter> kept = new ArrayList<>();
        for (Parameter p : parameters) {
            if (!p.name().equals(name)) {
                kept.add(p);
            }
        }
        return new QueryString(path, kept);
    }

    /** A copy without the parameters of the name that have the value. */
    public QueryString remove(String name, String value) {
        List<Parameter> kept = new ArrayList<>();
        for (Parameter p : parameters) {
            if (!(p.name().equals(name) && p.value().equals(value))) {
                kept.add(p);
            }
        }
        return new QueryString(path, kept);
    }

    /**
     * A copy where the parameter of the name has the value: it takes the place of the first
     * parameter of the name (others of the name are dropped), or comes last.
     */
    public QueryString replace(String name, String value) {
        List<Parameter> replaced = new ArrayList<>();
        boolean added = false;
        for (Parameter p : parameters) {
            if (p.name().equals(name)) {
                if (!added) {
                    replaced.add(new Parameter(encode(name), encode(value)));
                    added = true;
                }
            } else {
                replaced.add(p);
            }
        }
        if (!added) {
            replaced.add(new Parameter(encode(name), encode(value)));
        }
        return new QueryString(path, replaced);
    }

    /** The path without the query string. */
    public String path() {
        return path;
    }

    /** The path followed by the query string, if there are parameters. */
    @Override
    public String toString() {
        if (parameters.isEmpty()) {
            return path;
        }
        StringBuilder b = new StringBuilder(path);
        char separator = '?';
        for (Parameter p : parameters) {
            b.append(separator).append(p.rawName);
            if (p.rawValue != null) {
                b.append('=').append(p.rawValue);
            }
            separator = '&';
        }
        return b.toString();
    }

    private static String encode(String text) {
        return text == null ? null : URLEncoding.encode(text);
    }

    private static String decode(String text) {
        return URLEncoding.decode(text.replace('+', ' '));
    }

    private static final class Parameter {

        Parameter(String rawName, String rawValue) {
            this.rawName = rawName;
            this.rawValue = rawValue;
        }

        String name() {
            return decode(rawName);
        }

        String value() {
            return rawValue == null ? "" : decode(rawValue);
        }

        final String rawName;
        final String rawValue;
    }

    private final String path;
    private final List<Parameter> parameters;
}

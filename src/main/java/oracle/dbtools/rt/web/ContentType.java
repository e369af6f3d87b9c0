// A parsed media type (type/subtype; parameters) that reads as its text; matching allows * and *+suffix wildcards.
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.rt.ResourceTemplateMessages;

/**
 * The instance's characters are its formatted text, built once in the constructor, so it can be
 * used wherever a CharSequence header value is expected.
 */
public final class ContentType extends CharSequenceMixin {

    /** The parsed media type, or null for null; text that is not a media type gives a 400. */
    public static ContentType contentType(CharSequence text) {
        if (text == null) {
            return null;
        }
        // A value that is already parsed is returned as it is, without parsing again.
        if (text instanceof ContentType) {
            return (ContentType) text;
        }
        String s = text.toString().trim();
        String[] parts = s.split(";");
        String mediaType = parts[0].trim();
        int slash = mediaType.indexOf('/');
        // Rejects text with no slash or a leading one ("/json"), a trailing one ("text/") or a
        // second one ("a/b/c").
        if (slash < 1 || slash == mediaType.length() - 1 || mediaType.indexOf('/', slash + 1) != -1) {
            throw WebException.badRequest(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(
                    ResourceTemplateMessages.class, ResourceTemplateMessages.ContentType_0,
                    "Not a valid media type: {0}", s)));
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            // A part without '=' or with nothing before it is dropped. Names are lowercased but
            // values keep their case. A repeated name keeps the last value in the position of the
            // first.
            if (eq > 0) {
                String value = p.substring(eq + 1).trim();
                // Only one pair of surrounding quotes is removed, and backslash escapes inside
                // them are left as they are; a lone '"' stays as it is.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                parameters.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
            }
        }
        // Type and subtype are lowercased, so "Application/JSON" and "application/json" are equal.
        return new ContentType(mediaType.substring(0, slash).toLowerCase(Locale.ROOT),
                mediaType.substring(slash + 1).toLowerCase(Locale.ROOT), parameters);
    }

    /**
     * Null entries are skipped, and text that is not a media type throws just as contentType does.
     */
    public static ContentType[] contentTypes(CharSequence... texts) {
        if (texts == null) {
            return new ContentType[0];
        }
        List<ContentType> types = new ArrayList<>();
        for (CharSequence text : texts) {
            if (text != null) {
                types.add(contentType(text));
            }
        }
        return types.toArray(new ContentType[0]);
    }

    /** True if any of the candidates matches any type of the set; false if either is null. */
    public static boolean matches(ContentType[] set, ContentType... candidates) {
        if (set == null || candidates == null) {
            return false;
        }
        for (ContentType candidate : candidates) {
            if (candidate != null && candidate.matches(set)) {
                return true;
            }
        }
        return false;
    }

    /** True if this type matches any of the others; parameters are ignored. */
    public boolean matches(ContentType... others) {
        if (others == null) {
            return false;
        }
        for (ContentType other : others) {
            if (other != null && part(type, other.type) && subtype(subtype, other.subtype)) {
                return true;
            }
        }
        return false;
    }

    /** The value of the parameter (name in any case), or null. */
    public String parameter(String name) {
        // A null name throws NullPointerException.
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Works on a copy, so this instance and its parameters stay unchanged; removing an absent name
     * gives an equal type.
     */
    public ContentType removeParameter(String name) {
        Map<String, String> copy = new LinkedHashMap<>(parameters);
        copy.remove(name.toLowerCase(Locale.ROOT));
        return new ContentType(type, subtype, copy);
    }

    /** The type with the structured syntax suffix changed, e.g. application/vnd.x+json to application/vnd.x+xml. */
    public ContentType changeSuffix(String suffix) {
        // Only the last '+' suffix is replaced, and a subtype without one gets the suffix added.
        // So application/xml with "JSON" becomes application/xml+json.
        int plus = subtype.lastIndexOf('+');
        String base = plus == -1 ? subtype : subtype.substring(0, plus);
        return new ContentType(type, base + '+' + suffix.toLowerCase(Locale.ROOT), parameters);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContentType)) {
            return false;
        }
        ContentType other = (ContentType) obj;
        return type.equals(other.type) && subtype.equals(other.subtype) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        // Hashing the text agrees with equals, because the text is built only from the type,
        // subtype and parameters that equals compares.
        return toString().hashCode();
    }

    private ContentType(String type, String subtype, Map<String, String> parameters) {
        super(format(type, subtype, parameters));
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    private static String format(String type, String subtype, Map<String, String> parameters) {
        StringBuilder b = new StringBuilder(type).append('/').append(subtype);
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            b.append("; ").append(p.getKey()).append('=');
            // Values made only of token characters are written bare (charset=utf-8). Others are
            // quoted with backslashes and quotes escaped, so a value of a b is written as "a b".
            if (p.getValue().matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) {
                b.append(p.getValue());
            } else {
                b.append('"').append(p.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return b.toString();
    }

    private static boolean part(String a, String b) {
        return a.equals("*") || b.equals("*") || a.equals(b);
    }

    private static boolean subtype(String a, String b) {
        return part(a, b) || suffix(a, b) || suffix(b, a);
    }

    /** "*+json" matches any subtype ending in "+json". */
    private static boolean suffix(String pattern, String subtype) {
        // substring(1) keeps the '+', so "*+json" needs the subtype to end in "+json"; "vndjson"
        // does not match.
        return pattern.startsWith("*+") && subtype.endsWith(pattern.substring(1));
    }

    private final String type;
    private final String subtype;
    private final Map<String, String> parameters;
}

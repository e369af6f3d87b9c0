// Creates URI templates.
package oracle.dbtools.rt.uri;

public final class URITemplates {

    /**
     * Priority 0 ranks a template by its literal characters alone, so "a/{id}" gets priority 2.
     */
    public static URITemplate uriTemplate(String pattern) {
        return new URITemplate(pattern, 0);
    }

    /**
     * The given priority outranks any literal count: uriTemplate("a/{id}", 1) has priority 1002
     * against 2 for uriTemplate("a/{id}").
     */
    public static URITemplate uriTemplate(String pattern, int priority) {
        return new URITemplate(pattern, priority);
    }

    private URITemplates() {
    }
}

// Resolves relative paths against a root URI, refusing any path that would leave the root.
package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Deque;

public final class URISandbox {

    public static URISandbox sandbox(URI root) {
        return new URISandbox(root);
    }

    private URISandbox(URI root) {
        String r = root.toString();
        this.root = r.endsWith("/") ? r : r + "/";
    }

    /**
     * The URI of the (not percent-encoded) path below the root; a trailing slash is kept.
     *
     * @return null if the path climbs out of the root
     */
    public URI uri(String relativePath) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : relativePath.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        StringBuilder b = new StringBuilder(root);
        try {
            boolean first = true;
            for (String segment : segments) {
                if (!first) {
                    b.append('/');
                }
                b.append(new URI(null, null, "/" + segment, null).getRawPath().substring(1));
                first = false;
            }
            if (relativePath.endsWith("/") && !segments.isEmpty()) {
                b.append('/');
            }
            return new URI(b.toString());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private final String root;
}

// Media types by file name extension; UNKNOWN for a name without a known extension.
package oracle.dbtools.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ContentTypes {

    /**
     * The constructor is private, so this is the only instance; the table it reads is filled once,
     * in the static block.
     */
    public static final ContentTypes INSTANCE = new ContentTypes();

    public static final MediaType UNKNOWN = new MediaType("application/octet-stream");

    public MediaType contentTypeForPath(String path) {
        if (path == null) {
            return UNKNOWN;
        }
        // The query is cut off first and then everything up to the last slash, so
        // "/static/app.JS?v=2" leaves "app.JS", whose extension lower-cased is "js", giving
        // application/javascript.
        int query = path.indexOf('?');
        String name = query == -1 ? path : path.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A name with no dot, such as the last part of "/docs/README", is UNKNOWN without
        // consulting either map.
        if (dot == -1) {
            return UNKNOWN;
        }
        // The table below takes priority. Only an extension missing from it falls back to the
        // JDK's file name map, which is given the whole name rather than the extension.
        String type = TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (type == null) {
            type = JDK.getContentTypeFor(name);
        }
        // A known type gets a new MediaType on each call; only UNKNOWN is a shared object.
        return type == null ? UNKNOWN : new MediaType(type);
    }

    /** A media type such as "text/html". */
    public static final class MediaType {
        MediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String mediaType() {
            return mediaType;
        }

        @Override
        public String toString() {
            return mediaType;
        }

        private final String mediaType;
    }

    private ContentTypes() {
    }

    private static final FileNameMap JDK = URLConnection.getFileNameMap();
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Pairs of extension then media type. The extensions are lower case because lookups
        // lower-case the extension first.
        String[] types = { "html", "text/html", "htm", "text/html", "xhtml", "application/xhtml+xml", "css",
                "text/css", "js", "application/javascript", "mjs", "application/javascript", "json",
                "application/json", "map", "application/json", "xml", "application/xml", "txt", "text/plain", "csv",
                "text/csv", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "svg",
                "image/svg+xml", "ico", "image/x-icon", "webp", "image/webp", "pdf", "application/pdf", "zip",
                "application/zip", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
                "mp3", "audio/mpeg", "mp4", "video/mp4", "wasm", "application/wasm" };
        // Reads two entries at a time, so the array must keep an even length with each extension
        // directly before its type.
        for (int i = 0; i < types.length; i += 2) {
            TYPES.put(types[i], types[i + 1]);
        }
    }
}

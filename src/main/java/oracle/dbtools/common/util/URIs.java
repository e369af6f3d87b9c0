// URI helpers: parsing that fails unchecked, resolving and relativising, and reading what file: and
// jar: URIs point at.
package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

public final class URIs {

    /** What a URI points at. */
    public enum Status {
        DOES_NOT_EXIST, FOLDER, FILE
    }

    /** A text that is not a valid URI. */
    public static class IllegalURIException extends TranslatableException {

        IllegalURIException(URISyntaxException cause) {
            super(new TranslatableMessage("The URI: " + cause.getInput() + " is not valid: " + cause.getReason()), cause);
        }

        private static final long serialVersionUID = 1L;
    }

    private URIs() {
    }

    /**
     * @throws IllegalURIException when the text is not a valid URI
     */
    public static URI create(String text) {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            throw illegalUri(e);
        }
    }

    public static IllegalURIException illegalUri(URISyntaxException e) {
        return new IllegalURIException(e);
    }

    /**
     * @return the reference resolved against the base (also when the base is a jar: URI)
     * @throws IllegalURIException when the reference is not a valid URI
     */
    public static URI resolve(URI base, String reference) {
        URI ref = create(reference);
        if (base.isOpaque() && !ref.isAbsolute()) {
            String text = base.toString();
            int sep = text.indexOf("!/");
            if (sep != -1) {
                URI inner = create(text.substring(sep + 1)).resolve(ref);
                return create(text.substring(0, sep + 1) + inner.toString());
            }
        }
        return base.resolve(ref);
    }

    /**
     * @return the target relative to the base, or null when the target is not within the base
     */
    public static String relativeTo(URI base, URI target) {
        URI absolute = base.resolve(target);
        URI relative = base.relativize(absolute);
        if (relative.isAbsolute()) {
            return null;
        }
        return relative.toString();
    }

    /**
     * @return the target (which may be relative to the base) relative to the base, or null when it
     *         is not within the base
     */
    public static String relativeTo(String base, String target) {
        return relativeTo(create(base), create(target));
    }

    /**
     * @return the decoded path of the URI (for a jar: URI, the path within the jar)
     */
    public static String path(URI uri) {
        if (uri.isOpaque()) {
            String part = uri.getSchemeSpecificPart();
            int sep = part.indexOf("!/");
            return sep == -1 ? part : part.substring(sep + 1);
        }
        return uri.getPath();
    }

    public static InputStream inputStream(URI uri) throws IOException {
        return uri.toURL().openStream();
    }

    public static Status status(URI uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri);
            if (file.isDirectory()) {
                return Status.FOLDER;
            }
            return file.isFile() ? Status.FILE : Status.DOES_NOT_EXIST;
        }
        try {
            URLConnection connection = uri.toURL().openConnection();
            if (connection instanceof JarURLConnection) {
                JarURLConnection jar = (JarURLConnection) connection;
                jar.setUseCaches(false);
                String name = jar.getEntryName();
                try (JarFile file = jar.getJarFile()) {
                    if (name == null) {
                        return Status.FOLDER;
                    }
                    JarEntry entry = file.getJarEntry(name);
                    if (entry == null && !name.endsWith("/")) {
                        entry = file.getJarEntry(name + "/");
                    }
                    if (entry == null) {
                        return Status.DOES_NOT_EXIST;
                    }
                    return entry.isDirectory() ? Status.FOLDER : Status.FILE;
                }
            }
            connection.getInputStream().close();
            return Status.FILE;
        } catch (IOException | IllegalArgumentException e) {
            return Status.DOES_NOT_EXIST;
        }
    }

    public static boolean exists(URI uri) {
        return status(uri) != Status.DOES_NOT_EXIST;
    }
}

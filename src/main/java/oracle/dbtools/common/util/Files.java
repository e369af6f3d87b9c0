// File helpers.
package oracle.dbtools.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public final class Files {

    private Files() {
    }

    public static File file(String path) {
        return new File(path);
    }

    public static File file(File parent, String child) {
        return new File(parent, child);
    }

    public static InputStream inputStream(File file) throws IOException {
        // The caller owns the returned stream and must close it.
        return new BufferedInputStream(new FileInputStream(file));
    }

    /** Opens the file for writing, creating its folder when missing. */
    public static OutputStream outputStream(File file) throws IOException {
        // Taking the absolute file gives a bare name such as "a.properties" the working folder as
        // its parent instead of null.
        File folder = file.getAbsoluteFile().getParentFile();
        // The isDirectory check comes first because mkdirs returns false when the folder already
        // exists.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create folder: " + folder);
        }
        // An existing file is truncated, not appended to.
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    public static URI uri(File file) {
        return file.toURI();
    }
}

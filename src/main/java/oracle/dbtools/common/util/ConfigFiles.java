// Loads and saves configuration files: *.xml files in the java.util.Properties XML form, others in
// the .properties text form.
package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class ConfigFiles {

    private ConfigFiles() {
    }

    /** Adds the file's properties; a missing file adds nothing. */
    public static void load(Properties properties, File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = Files.inputStream(file)) {
            if (isXml(file)) {
                properties.loadFromXML(in);
            } else {
                properties.load(in);
            }
        }
    }

    /** Writes the properties to the file, creating its folder when missing. */
    public static void save(Properties properties, File file) throws IOException {
        try (OutputStream out = Files.outputStream(file)) {
            if (isXml(file)) {
                properties.storeToXML(out, null);
            } else {
                properties.store(out, null);
            }
        }
    }

    private static boolean isXml(File file) {
        return file.getName().toLowerCase().endsWith(".xml");
    }
}

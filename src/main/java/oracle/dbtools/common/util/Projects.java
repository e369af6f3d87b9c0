// Finds the source project folder that a class was built from (when it runs from a build tree).
package oracle.dbtools.common.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

public final class Projects {

    private Projects() {
    }

    /**
     * @return the nearest folder above the class's code location that holds a pom.xml, or else
     *         the folder holding the code location; null when the location is unknown
     */
    public static File project(Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        File location;
        try {
            location = new File(source.getLocation().toURI()).getAbsoluteFile();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        for (File folder = location; folder != null; folder = folder.getParentFile()) {
            if (new File(folder, "pom.xml").isFile()) {
                return folder;
            }
        }
        return location.getParentFile();
    }
}

// The product's name, abbreviation and version, as the build (the pom's name and version) wrote them.
package oracle.dbtools.common.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the class-path resource {@code oracle/dbtools/common/app/version.properties}, which Maven fills from the pom.
 */
public enum Version {
    INSTANCE;

    Version() {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            build.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getProductName() {
        return build.getProperty("name");
    }

    public String getProductAbbreviation() {
        return "RT";
    }

    public String getVersion() {
        return build.getProperty("version");
    }

    private final Properties build = new Properties();
}

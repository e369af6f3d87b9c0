// The product's name, abbreviation and version; the version comes from the build.
package oracle.dbtools.common.app;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The version is the one in the Maven pom.properties on the class path, else the context-param "version" of the
 * web.xml beside the classes (WEB-INF/classes or WEB-INF/lib), else "unknown".
 */
public enum Version {
    INSTANCE;

    public String getProductName() {
        return "REST Templates";
    }

    public String getProductAbbreviation() {
        return "RT";
    }

    public String getVersion() {
        String v = version;
        if (v == null) {
            v = fromPom();
            if (v == null) {
                v = fromWebXml();
            }
            version = v == null ? UNKNOWN : v;
        }
        return version;
    }

    private static String fromPom() {
        try (InputStream in = Version.class.getClassLoader().getResourceAsStream(POM_PROPERTIES)) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            return blankToNull(p.getProperty("version"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String fromWebXml() {
        try {
            URL location = Version.class.getProtectionDomain().getCodeSource().getLocation();
            File webInf = new File(location.toURI()).getParentFile();
            File webXml = new File(webInf, "web.xml");
            if (!webXml.isFile()) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(webXml);
            NodeList params = doc.getElementsByTagNameNS("*", "context-param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                if ("version".equals(text(param, "param-name"))) {
                    return blankToNull(text(param, "param-value"));
                }
            }
        } catch (Exception e) {
            // no readable web.xml beside the classes
        }
        return null;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static final String POM_PROPERTIES = "META-INF/maven/oracle.dbtools/rest-templates/pom.properties";
    private static final String UNKNOWN = "unknown";

    private volatile String version;
}

/*
 * Gathers the parameters for a schema install into a string map and can write a selected subset
 * back to a properties file. getParams sets the product details, including the version read from
 * the WAR's WEB-INF/web.xml. It also sets the normalized install type and the parameter file
 * paths, then overlays the entries from the parameter file, so a file entry replaces a built-in
 * one with the same key. writeInstallProperties later stores only the keys in
 * InstallConstants.INSTALL_PARAM_SET, and simpleInstall reads back the "install.type" value set
 * here.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.NamespaceContext;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NSContext;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Node;

class InstallParams {
	
	/**
	 * Delegates with a null log folder, so the map gets no "log.folder" entry.
	 */
	static Map<String, String> getInstallParameters(File war, String installType, String paramFileName) throws IOException {
		
		return new InstallParams().getParams(war, installType, paramFileName, null);
	}
	
	static Map<String, String> getInstallParameters(File war, String installType, String paramFileName, String logDir) throws IOException {
		
		return new InstallParams().getParams(war, installType, paramFileName, logDir);
	}
        
    private InstallParams() {}
	
	private Map<String, String> getParams(File war, String installType, String installParamFile, String logDir) throws IOException {
		Map<String, String> installParams = new HashMap<>();
		
		//properties
        installParams.put("product.name", Version.INSTANCE.getProductName());
        installParams.put("product.abbreviation", Version.INSTANCE.getProductAbbreviation());
        // Needs the WAR to open as a zip that contains WEB-INF/web.xml, otherwise an IOException
        // is thrown. The value is null when web.xml has no version context-param.
        installParams.put("product.version", getProductVersion(war));
        installParams.put("schema.name", "ORDS_METADATA");
        // An unknown install type throws here, before any parameter file is read.
        String installTypeValue = getInstallType(installType);
        installParams.put("install.type", installTypeValue);
        
        // install parameter file name
        String paramFile = installParamFile;
        // The WAR's parent folder path and INSTALL_PARAMS_XML are joined by plain string
        // concatenation, with no separator added here.
        String defParamFile = war.getParentFile().getPath() + InstallConstants.INSTALL_PARAMS_XML;
        installParams.put("file.default.parameter", defParamFile);
        // A null or empty caller-supplied path falls back to the default path, so "file.parameter"
        // is always set.
        if (NullOrEmpty.nullOrEmpty(paramFile))
        	paramFile = defParamFile;
        installParams.put("file.parameter", paramFile);
        
        if (!NullOrEmpty.nullOrEmpty(logDir))
        	installParams.put("log.folder", logDir);
        
        // parameter file
        loadParamsFromFile(installParams, paramFile);
        
        return installParams;
	}
	
	private void loadParamsFromFile(Map<String, String> installParams, String paramFileName) throws IOException {
		if (!NullOrEmpty.nullOrEmpty(paramFileName)) {
			File paramFile = Files.file(paramFileName);
			// A missing parameter file is not an error; the map then keeps only the built-in
			// entries.
			if (paramFile.exists()) {
				Properties props = new Properties();
				InputStream in = null;
				try {
					in = Files.inputStream(paramFile);
					props.load(in);
				} finally {
					// Runs even when load throws, so the stream is released on every path.
					Closeables.close(in);
				}
				
				if (props != null) {
					for (Enumeration<?> names = props.propertyNames(); names.hasMoreElements();) {
						Object name = names.nextElement();
						String key = name.toString();
						String value = props.getProperty(key);
						
						// Entries with a null or empty value are skipped, so they can neither
						// replace nor clear a built-in entry.
						if (!NullOrEmpty.nullOrEmpty(value)) {
	
                            // a leading @ marks an encoded key,
                            // decode it with Passwords.comingIn
                            
                            if( key.startsWith("@") ) {
                                // The leading "@" is stripped before the key goes through
                                // Passwords.comingIn. The value is decoded the same way only when
                                // the decoded key is "sys.user" and the value also starts with
                                // "@". Every other marked key keeps its value exactly as read.
                                String dKey = key.substring(1);
                                dKey = Passwords.comingIn(dKey);
                                // check if this is the sys.user key
                                if (dKey.equals( "sys.user" ) &&
                                    value.startsWith("@") ) {
                                    // the sys.user value is encoded as well
                                    String dValue = value.substring(1);
                                    dValue = Passwords.comingIn(dValue);
                                    installParams.put(dKey, dValue);
                                } else {
                                    // the value is stored as it is
                                    installParams.put(dKey, value);
                                }
                            } else {
                                // plain key, just stash it in the hashmap
                                installParams.put(key, value);
                            }
						}
					}
				}
			}
		}
	}
	
	/**
	 * Every failure is rethrown as an IOException, including the IllegalStateException raised for
	 * a missing web.xml. The finally block closes both the entry stream and the zip.
	 */
	private String getProductVersion(File war) throws IOException {
		ZipFile zip = null;
		InputStream content = null;
		
		try {
			zip = new ZipFile(war);
			ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
			if (entry == null)
				throw new IllegalStateException(SetupMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
			
			content = zip.getInputStream(entry);
			return getVersion(content);

		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			Closeables.close(content, zip);
		}
	}
	
	/**
	 * Selects the text node of the namespaced context-param whose param-name is "version". It
	 * returns null when there is no such node, throws when the text is blank, and otherwise
	 * returns the text trimmed. Any exception is wrapped in an IOException.
	 */
	static String getVersion(InputStream content) throws IOException {
		try {
			Node paramValue = XPaths.select(content, VERSION_TEXT, Node.class);
			if (paramValue == null) return null;
			
			String text = paramValue.getNodeValue();
			if (NullOrEmpty.nullOrEmpty(text))
				throw new IllegalStateException(SetupMessages.getString("VERSIONNUM_ERROR"));
			
			return text.trim();
			
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Null, empty or "advanced" maps to "install.advanced", and "simple" maps to "install.simple".
	 * The comparison is case-sensitive, so "Simple" throws.
	 */
	private String getInstallType(String installType) throws IOException {
		if (NullOrEmpty.nullOrEmpty(installType) || installType.equals("advanced"))
			return "install.advanced";
		else if (installType.equals("simple")) {
			return "install.simple";
		}
		
		throw new IOException(SetupMessages.getString("INVALID_INSTALL_TYPE"));
	}
	
	/**
	 * Writes nothing for a null or empty map. When "file.creator" is "sqldev", the target is the
	 * default parameter file rather than "file.parameter".
	 */
	static void writeInstallProperties(Map<String, String> installParams) throws IOException {
		if (!NullOrEmpty.nullOrEmpty(installParams)) {
			
			String paramFileName = null;
			// does the caller want us to write to the default param file
			String paramCreator = installParams.get("file.creator");
			if (paramCreator != null && paramCreator.equals("sqldev")) {
				paramFileName = installParams.get("file.default.parameter");
			} else {
				paramFileName = installParams.get("file.parameter");
			}
			SortedProperties sortedProps = createInstallProperties(installParams);
			if (!NullOrEmpty.nullOrEmpty(sortedProps)) {
				File paramFile = Files.file(paramFileName);
				OutputStream out = null;
				
				try {
					out = Files.outputStream(paramFile);
					sortedProps.store(out, null);
				} finally {
					Closeables.close(out);
				}
			}
		}
	}
	
	private static SortedProperties createInstallProperties(Map<String, String> installParams)
	{
        if (!NullOrEmpty.nullOrEmpty(installParams))
        {
            // build the install parameters properties
        	SortedProperties props = new SortedProperties();
            // Only the keys in INSTALL_PARAM_SET are written; any other map entry is left out of
            // the file.
            Iterator<String> iter = InstallConstants.INSTALL_PARAM_SET.iterator();
            String key;
            String value;
            while (iter.hasNext())
            {
                key = (iter.next());
                // A null value is never written. A whitespace-only value is written as an empty
                // string for a required key and left out for a key in INSTALL_PARAM_OPTIONAL.
                value = installParams.get(key);

                // blank values are written as empty only for required parameters
                if ( value != null && value.trim().isEmpty() )
                {
                    if (!InstallConstants.INSTALL_PARAM_OPTIONAL.contains(key))
                        props.put(key, "");
                }
                else if (value != null)
                {
                    props.put(key, value);
                }
            }
            return props;
        }
        return null;
	}
	
	/**
	 * A map without "install.type" counts as simple, and "install.advanced" yields false.
	 */
	static boolean simpleInstall(Map<String, String> installParams) {
		String installType = installParams.get("install.type");
		if (NullOrEmpty.nullOrEmpty(installType) || installType.equals("install.simple"))
			return true;
		
		return false;
	}
	
	
	private static final Log LOG = Log.get(InstallParams.class);
	private static final String EMPTY = "";
	
	private static final String _NS = "http://java.sun.com/xml/ns/j2ee";
    private static final String _NS_PREFIX = "j";
    private static final NamespaceContext NS_CONTEXT = NSContext.namespaceContext(_NS_PREFIX, _NS);
    
    /**
     * Built once and bound to the "j" prefix, so the web.xml elements must be in that namespace to
     * match.
     */
    private static final XPaths.Expression VERSION_TEXT = XPaths.expression("/" + _NS_PREFIX + ":web-app/" + _NS_PREFIX +
			":context-param[" + _NS_PREFIX + ":param-name=\"version\"]/" + _NS_PREFIX + ":param-value/text()", 
			NS_CONTEXT);
}

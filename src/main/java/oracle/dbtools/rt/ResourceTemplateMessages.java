/*
 * Looks up localized message text for this package from a resource bundle named after this class.
 * The bundle is loaded once, for the default locale, when the class initializes. The static
 * accessors delegate to that single instance. A missing key never throws from the string and
 * format lookups; they return a visible marker instead.
 */
package oracle.dbtools.rt;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Defines the externalized messages for the <code>oracle.dbtools.rt</code> package.
 */
public class ResourceTemplateMessages {

	/**
	 * Each constant is a bundle key whose text matches its name; callers pass these, for example
	 * to build translatable messages, rather than literal key strings.
	 */
	public static final String ResourceModuleReader_0 = "ResourceModuleReader.0";

	public static final String ReTargetingDispatcher_1 = "ReTargetingDispatcher.1";
	public static final String ReTargetingDispatcher_0 = "ReTargetingDispatcher.0";

	public static final String ContentType_0 = "ContentType.0";

	public static final String JSONPayload_2 = "JSONPayload.2";
	public static final String BearerTokens_1 = "BearerTokens.1";
	public static final String HttpEndpointBase_2 = "HttpEndpointBase.2";
	public static final String JSONPayload_1 = "JSONPayload.1";
	public static final String Transcoders_0 = "Transcoders.0";
	public static final String BearerTokens_0 = "BearerTokens.0";
	public static final String HttpEndpointBase_1 = "HttpEndpointBase.1";
	public static final String JSONPayload_0 = "JSONPayload.0";
	public static final String HttpEndpointBase_0 = "HttpEndpointBase.0";
	public static final String ApprovalHandler_0 = "ApprovalHandler.0";

	public static final String FOP2PDFChunker_0 = "FOP2PDFChunker.0";
	public static final String OQuthAuthorization_0 = "OQuthAuthorization.0";
	public static final String LogonRealm_3 = "LogonRealm.3";
	public static final String ResourceTemplate_0 = "ResourceTemplate.0";
	public static final String LogonRealm_2 = "LogonRealm.2";
	public static final String ResourceHandlerReader_3 = "ResourceHandlerReader.3";
	public static final String EntityTreeStorageBase_0 = "EntityTreeStorageBase.0";
	public static final String ResourceHandlerReader_2 = "ResourceHandlerReader.2";
	public static final String ResourceTemplatesDispatcher_1 = "ResourceTemplatesDispatcher.1";
	public static final String LogonRealm_0 = "LogonRealm.0";
	public static final String Requests_0 = "Requests.0";
	public static final String ResourceHandlerReader_1 = "ResourceHandlerReader.1";
	public static final String ResourceTemplatesDispatcher_0 = "ResourceTemplatesDispatcher.0";
	public static final String ResourceHandlerReader_0 = "ResourceHandlerReader.0";
	public static final String JDBCClientsProvider_0 = "JDBCClientsProvider.0";
	public static final String JSONToMap_0 = "JSONToMap.0";
	public static final String JSONDispatcher_1 = "JSONDispatcher.1";
	public static final String ModuleScopes_1 = "ModuleScopes.1";
	public static final String JSONDispatcher_0 = "JSONDispatcher.0";
	public static final String ModuleScopes_0 = "ModuleScopes.0";
	private static final String BUNDLE_NAME = "oracle.dbtools.rt.ResourceTemplateMessages"; //$NON-NLS-1$

	private static final ResourceTemplateMessages INSTANCE = new ResourceTemplateMessages();

	private final ResourceBundle m_bundle;

	/**
	 * If the bundle cannot be found, getBundle throws MissingResourceException during static
	 * initialization, so the class fails to load.
	 */
	private ResourceTemplateMessages() {
		m_bundle = ResourceBundle.getBundle(
		  BUNDLE_NAME,
		  Locale.getDefault(),
		  ResourceTemplateMessages.class.getClassLoader());
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// The char plus String concatenation yields a marker such as "!Requests.0!", so
			// missing keys show up in output instead of failing.
			return '!' + key + '!';
		}
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Arguments fill the numbered placeholders of the bundle pattern. When the key is missing, the
	 * arguments are ignored and the same "!key!" marker is returned.
	 */
	protected String formatImpl(String key, Object... arguments) {
		try {
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * A single-letter value yields its character code; for example "A" gives 65. Any other value
	 * is parsed as a decimal number, so the "!key!" marker of a missing key makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		}
		return Integer.valueOf(s);
	}

	/**
	 * Returns the <code>Integer</code> for the given key
	 * 
	 * @param key -
	 *          key name
	 */
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Loads a bundle for the requested locale on each call, falling back to the default locale
	 * when the argument is null. The cached instance is left untouched.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
		  ResourceTemplateMessages.class.getClassLoader());
	}

	/**
	 * Returns the shared bundle, which is always for the default locale at class load.
	 */
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}

}

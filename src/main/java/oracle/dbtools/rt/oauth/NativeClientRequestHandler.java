/*
 * The page that out-of-band clients (redirect URI urn:ietf:wg:oauth:2.0:oob) are sent to,
 * oauth2/native: it shows the authorization code and state, or the error, for the user to copy
 * into their application. In the implicit flow the token is in the URL's fragment, which the page's
 * own script shows.
 */
package oracle.dbtools.rt.oauth;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

@Service(
		provides = ResourceDispatcher.class
	)
public class NativeClientRequestHandler extends TemplateRequestHandler {

	public NativeClientRequestHandler() {
		super(META_DATA, TEMPLATE);
	}

	@Override
	protected Map<String,String> values(final RequestEntity request) {
		final LocalePreference localePreference = LocalePreference.preference(request);
		final QueryString query = QueryString.parse(request.path());
		final StringBuilder text = new StringBuilder();
		for (final String name: PARAMETERS) {
			final String value = query.get(name);
			if (value != null) {
				final Map<String,String> values = new HashMap<String,String>();
				values.put("name", name);
				values.put("value", value);
				text.append(VALUE_TEMPLATE.encode(localePreference, values));
			}
		}
		final Map<String,String> values = new HashMap<String,String>();
		values.put("values", text.toString());
		return values;
	}

	static final String PATH = "oauth2/native";

	public static final RequestHandlerMetaData META_DATA = secure(PATH, HttpMethod.GET);
	private static final String[] PARAMETERS = { "code", "state", "error", "error_description" };
	private static final TemplateResourceGenerator VALUE_TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "oauth2/value.html");
	private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "oauth2/native.html", "values");
}

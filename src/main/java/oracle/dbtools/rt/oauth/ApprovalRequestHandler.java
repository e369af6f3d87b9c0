/*
 * Serves the GET page at oauth2/auth where a signed-in user approves a pending OAuth client
 * request. The base TemplateRequestHandler is given META_DATA and the approve.html template, and
 * calls values() to fill the page's placeholders. values() looks up the pending ApprovalRequest
 * through the injected OAuthProvider, copies the client details and identifiers into a map, and
 * renders each requested scope through scope.html into one fragment for the scopes placeholder.
 */
package oracle.dbtools.rt.oauth;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

/**
 * Request handler for approval of an OAuth request.
 */
@Service(
		provides = ResourceDispatcher.class
	)
public class ApprovalRequestHandler extends TemplateRequestHandler {

	public ApprovalRequestHandler() {
		super(META_DATA, TEMPLATE);
	}

	/**
	 * @param request entity
	 * @return Generates the values for the authorization page
	 */
	@Override
	protected Map<String,String> values(final RequestEntity request) {
		// The locale preference is used only when rendering the per-scope fragments.
		final LocalePreference localePreference = LocalePreference.preference(request);
		final ApprovalRequest ar = oauth.pendingRequest(request);
		final Map<String,String> values = new HashMap<String,String>();
		values.put("scopes", scopes(localePreference, ar.scopes()));
		values.put("base", request.base());
		values.put("clientName", ar.name());
		values.put("clientEmail", ar.email());
		values.put("clientRedirectURI", OAuthAuthorization.redirectUri(ar));
		values.put("approvalId", ar.id().toString());
		// pendingId is optional; when it is null the key is left out of the map instead of being
		// set to an empty value.
		if (ar.pendingId() != null) {
			values.put("pendingId", ar.pendingId().toString());
		}
		// The CSRF token comes from the secure session that META_DATA requires for this page.
		values.put("csrfToken", session(request).csrfToken());
		return values;
	}
	
	/**
	 * Concatenates one rendered scope.html fragment per scope, in the set's iteration order; an
	 * empty set yields an empty string.
	 */
	private String scopes(final LocalePreference localePreference, final Set<ApprovalRequest.Scope> scopes) {
		final StringBuilder text = new StringBuilder();
		for (final ApprovalRequest.Scope scope: scopes) {
			final Map<String,String> values = new HashMap<String,String>();
			values.put("scopeTitle", scope.title());
			String description = scope.description();
			// A scope without a description still gets a fragment, using this fixed text.
			if (description == null) {
				description = "No description provided";
			}
			values.put("scopeDescription", description);
			text.append(SCOPE_TEMPLATE.encode(localePreference, values));
		}
		return text.toString();
	}

	@Reference
	private OAuthProvider oauth;
	static final String PATH = "oauth2/auth";
	
    /**
     * Requires a secure session in the OAUTH_APPROVALS logon realm and matches GET requests on
     * oauth2/auth with any query string.
     */
    public static final RequestHandlerMetaData META_DATA = secureSession(LogonRealm.OAUTH_APPROVALS, PATH + "?{query}", HttpMethod.GET);
	private static final TemplateResourceGenerator SCOPE_TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "oauth2/scope.html");
	private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "oauth2/approve.html", "scopes");
}

/*
 * Lists the privileges (scopes) one registered client asks for, at oauth2/clients/{id}/scopes,
 * as {"items":[{"name":...},...]}. Only the user who registered the client sees it.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

/**
 * Registered as a resource dispatcher. It answers GET only, under the SECURE_REST_SERVICE security
 * configuration.
 */
@Service(provides = ResourceDispatcher.class)
public class ClientScopesRequestHandler extends RequestHandler {

	public ClientScopesRequestHandler() {
		super(metadata(PATH, HttpMethod.GET).securityConfig(oracle.dbtools.rt.authentication.SecurityConfigs.SECURE_REST_SERVICE).build());
	}

	@Override
	protected Entity get(final RequestEntity request) throws IOException {
		// The principal is used twice: its tenant parses the id from the path, and it decides
		// which clients are visible.
		final CompoundPrincipal principal = request.principal();
		final Map<String, String> values = decodeUriTemplate(request);
		// A null transaction lets Clients use one of its own. A null result, whether the client is
		// missing or belongs to another user, answers 404, so other users' clients look absent.
		final Client client = clients.entity(null, principal, TenantPrincipal.tenant(principal).valueOf(values.get("id")));
		if (client == null) {
			throw WebException.notFound();
		}
		final List<Object> items = new ArrayList<Object>();
		// Privileges keep the order the store loaded them in; JDBCClients orders them by name.
		for (final String privilege : client.privileges()) {
			items.add(Collections.singletonMap("name", privilege));
		}
		// For example, privileges [a, b] give {"items":[{"name":"a"},{"name":"b"}]}, and a client
		// with none gives {"items":[]}.
		final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("items", items);
		return entity(new ByteArrayInputStream(JSONBuilder.toByteArray(json.options(), json.build())),
				headers(HttpHeader.CONTENT_TYPE, OAuthProfile.OAUTH_SCOPE_JSON));
	}

	@Reference
	private Clients clients;

	private static final String PATH = "oauth2/clients/{id}/scopes";

	public static final URITemplate URI_TEMPLATE = URITemplates.uriTemplate(PATH);
}

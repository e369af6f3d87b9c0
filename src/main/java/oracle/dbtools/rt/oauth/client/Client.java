/*
 * A registered OAuth client: its name, description, flow, redirect URI, support e-mail, the
 * privileges (scopes) it asks for, and its generated client id and secret. Its representation is a
 * JSON object with these members.
 */
package oracle.dbtools.rt.oauth.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.validation.NotNull;

public class Client extends TenantEntityBase {

	public Client() {
	}

	public ApprovalRequest.AuthFlow authFlow() {
		return authFlow;
	}

	public void authFlow(final ApprovalRequest.AuthFlow authFlow) {
		this.authFlow = authFlow;
	}

	public String clientId() {
		return clientId;
	}

	public void clientId(final String clientId) {
		this.clientId = clientId;
	}

	public String clientSecret() {
		return clientSecret;
	}

	public void clientSecret(final String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * @return the client as its JSON representation
	 */
	public InputStream content() {
		final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
		json.p(NAME, name);
		json.p(DESCRIPTION, description);
		json.p(AUTH_FLOW, authFlow == null ? null : authFlow.name());
		json.p(RESPONSE_TYPE, responseType().name());
		json.p(CLIENT_ID, clientId);
		json.p(CLIENT_SECRET, clientSecret);
		json.p(REDIRECT_URI, redirectUri);
		json.p(SUPPORT_EMAIL, supportEmail);
		json.p(PRIVILEGES, privileges);
		return new ByteArrayInputStream(JSONBuilder.toByteArray(json.options(), json.build()));
	}

	public String description() {
		return description;
	}

	public void description(final String description) {
		this.description = description;
	}

	public String name() {
		return name;
	}

	public void name(final String name) {
		this.name = name;
	}

	/**
	 * @return the names of the privileges the client asks for
	 */
	public List<String> privileges() {
		return privileges;
	}

	public String redirectUri() {
		return redirectUri;
	}

	public void redirectUri(final String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * @return what the authorization endpoint answers the client: a token for the implicit flow,
	 *         otherwise a code
	 */
	public ApprovalRequest.ResponseType responseType() {
		return authFlow == ApprovalRequest.AuthFlow.IMPLICIT ? ApprovalRequest.ResponseType.TOKEN
				: ApprovalRequest.ResponseType.CODE;
	}

	public String supportEmail() {
		return supportEmail;
	}

	public void supportEmail(final String supportEmail) {
		this.supportEmail = supportEmail;
	}

	@Override
	public String toString() {
		return "Client [id=" + id() + ", name=" + name + ", clientId=" + clientId + ", authFlow=" + authFlow + "]";
	}

	static final String AUTH_FLOW = "authFlow";
	static final String CLIENT_ID = "clientId";
	static final String CLIENT_SECRET = "clientSecret";
	static final String DESCRIPTION = "description";
	static final String NAME = "name";
	static final String PRIVILEGES = "privileges";
	static final String REDIRECT_URI = "redirectURI";
	static final String RESPONSE_TYPE = "responseType";
	static final String SUPPORT_EMAIL = "supportEmail";

	@NotNull
	private ApprovalRequest.AuthFlow authFlow;
	private String clientId;
	private String clientSecret;
	private String description;
	@NotNull
	private String name;
	private final List<String> privileges = new ArrayList<String>();
	private String redirectUri;
	@NotNull
	private String supportEmail;
}

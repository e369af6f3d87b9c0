/*
 * An OAuth2 authorization request made by a client for a resource owner, and the approval stored
 * for it: the client, the user, the scopes (privileges) asked for and the resource owner's decision.
 */
package oracle.dbtools.rt.oauth;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Mutable holder filled by one of the two approvalRequest factories or the Builder; the fluent
 * setters return this for chaining, while the id, pendingId, redirectUri and status setters return
 * nothing.
 */
public class ApprovalRequest {

	/**
	 * Private: instances come only from the approvalRequest factories and the Builder.
	 */
	private ApprovalRequest() {
	}

	public String clientId() {
		return clientId;
	}

	public TenantIdentifier clientKey() {
		return clientKey;
	}

	public ApprovalRequest clientKey(final TenantIdentifier clientKey) {
		this.clientKey = clientKey;
		return this;
	}

	public ApprovalRequest description(final String description) {
		this.description = description;
		return this;
	}

	public String email() {
		return email;
	}

	public ApprovalRequest email(final String email) {
		this.email = email;
		return this;
	}

	public TenantIdentifier id() {
		return id;
	}

	public void id(final TenantIdentifier id) {
		this.id = id;
	}

	public String name() {
		return name;
	}

	public ApprovalRequest name(final String name) {
		this.name = name;
		return this;
	}

	public TenantIdentifier pendingId() {
		return pendingId;
	}

	public void pendingId(final TenantIdentifier pendingId) {
		this.pendingId = pendingId;
	}

	public String redirectUri() {
		return redirectUri;
	}

	public void redirectUri(final String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public ResponseType responseType() {
		return responseType;
	}

	/**
	 * Returns the set itself, not a copy, so callers add the scopes to it; it keeps insertion
	 * order and holds one Scope per id and name pair.
	 */
	public Set<Scope> scopes() {
		return scopes;
	}

	public String state() {
		return state;
	}

	public Status status() {
		return status;
	}

	public void status(final Status status) {
		this.status = status;
	}

	public String userId() {
		return userId;
	}

	public ApprovalRequest userId(final String userId) {
		this.userId = userId;
		return this;
	}

	@Override
	public String toString() {
		// Shows neither the client secret nor the email, name, description, client key or redirect
		// URI.
		return "ApprovalRequest [id=" + id + ", pendingId=" + pendingId + ", clientId=" + clientId + ", userId=" + userId
				+ ", status=" + status + ", responseType=" + responseType + ", state=" + state + ", scopes=" + scopes + "]";
	}

	/**
	 * The request a client makes at {@code oauth2/auth?response_type=...&client_id=...&state=...}.
	 * The redirect URI and scopes come from the registered client, not from the request.
	 */
	public static ApprovalRequest approvalRequest(final RequestEntity request) {
		// Only client_id, state and response_type are read from the query; every other field stays
		// unset here.
		final QueryString query = QueryString.parse(request.path());
		final ApprovalRequest ar = new ApprovalRequest();
		ar.clientId = query.get("client_id");
		ar.state = query.get("state");
		final String responseType = query.get("response_type");
		if (responseType != null) {
			// Matched ignoring case, so "code" gives CODE and "Token" gives TOKEN; a missing or
			// unrecognised value leaves responseType null instead of failing.
			for (final ResponseType type : ResponseType.values()) {
				if (type.name().equalsIgnoreCase(responseType)) {
					// The loop does not stop at a match; since constant names are distinct, at
					// most one can match.
					ar.responseType = type;
				}
			}
		}
		return ar;
	}

	/**
	 * An approval read from the database: security_group_id, id, user_name, client key, status,
	 * name, description, response_type, client_id, client_secret, redirect_uri, support_email,
	 * pending approval id, client state.
	 */
	public static ApprovalRequest approvalRequest(final ResultRow row) {
		// Column indexes are 1-based; column 1, the security group, is paired with columns 2, 4
		// and 13 to form the id, client key and pending id.
		final ApprovalRequest ar = new ApprovalRequest();
		ar.id = JDBCIdentifiers.valueOf(row, 1, 2);
		ar.userId = row.get(3, String.class);
		ar.clientKey = JDBCIdentifiers.valueOf(row, 1, 4);
		// Enum.valueOf needs the exact constant name: a null or unknown status, here or the
		// response type below, throws instead of yielding null.
		ar.status = Status.valueOf(row.get(5, String.class));
		ar.name = row.get(6, String.class);
		ar.description = row.get(7, String.class);
		ar.responseType = ResponseType.valueOf(row.get(8, String.class));
		ar.clientId = row.get(9, String.class);
		ar.clientSecret = row.get(10, String.class);
		ar.redirectUri = row.get(11, String.class);
		ar.email = row.get(12, String.class);
		ar.pendingId = JDBCIdentifiers.valueOf(row, 1, 13);
		ar.state = row.get(14, String.class);
		return ar;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Every setter writes into one shared instance and build returns that same object, so setters
	 * called after build still change the request already handed out.
	 */
	public static class Builder {

		private final ApprovalRequest ar = new ApprovalRequest();

		private Builder() {
		}

		public ApprovalRequest build() {
			return ar;
		}

		public Builder clientId(final String clientId) {
			ar.clientId = clientId;
			return this;
		}

		public Builder clientSecret(final String clientSecret) {
			ar.clientSecret = clientSecret;
			return this;
		}

		public Builder responseType(final ResponseType responseType) {
			ar.responseType = responseType;
			return this;
		}

		public Builder userId(final String userId) {
			ar.userId = userId;
			return this;
		}
	}

	/** A privilege a client asks the resource owner to grant */
	public static class Scope {

		public Scope(final TenantIdentifier id, final String name, final String title, final String description) {
			this.id = id;
			this.name = name;
			this.title = title;
			this.description = description;
		}

		public String description() {
			return description;
		}

		public TenantIdentifier id() {
			return id;
		}

		public String name() {
			return name;
		}

		public String title() {
			return title;
		}

		/**
		 * Scopes are equal by id and name only, so two differing just in title or description
		 * count once in the scopes set.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Scope)) {
				return false;
			}
			final Scope other = (Scope) obj;
			return Objects.equals(id, other.id) && Objects.equals(name, other.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(id, name);
		}

		@Override
		public String toString() {
			// Only the name, so a request prints its scopes as, for example, [read, write].
			return name;
		}

		private final String description;
		private final TenantIdentifier id;
		private final String name;
		private final String title;
	}

	/** The resource owner's decision */
	public enum Status {
		/**
		 * An approval read from the database carries the stored column text, which must be one of
		 * these names.
		 */
		PENDING, APPROVED, DENIED
	}

	/** What the authorization endpoint hands back: an authorization code or an access token */
	public enum ResponseType {
		CODE, TOKEN
	}

	/** The flow a client is registered for */
	public enum AuthFlow {
		AUTH_CODE, IMPLICIT, CLIENT_CRED
	}

	private String clientId;
	private TenantIdentifier clientKey;
	@SuppressWarnings("unused")
	private String clientSecret;
	private String description;
	private String email;
	private TenantIdentifier id;
	private String name;
	private TenantIdentifier pendingId;
	private String redirectUri;
	private ResponseType responseType;
	private final Set<Scope> scopes = new LinkedHashSet<Scope>();
	private String state;
	private Status status;
	private String userId;
}

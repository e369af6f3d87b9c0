/*
 * Keeps the registered OAuth clients in wwv_flow_rt$clients, each with the privileges it asks for
 * in wwv_flow_rt$client_privileges. A client is seen only by the user who registered it. An update
 * keeps the client id and secret the client was given when it was registered.
 */
package oracle.dbtools.rt.oauth.client;

import static oracle.dbtools.common.identifiers.NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.Table;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatementBuilder;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityStatements;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.jdbc.JDBCTenantEntityStore;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Registered both as Clients and as a tenant entity store. It supplies the per-client row mapping
 * and the privilege child rows through the hooks it overrides from JDBCTenantEntityStore.
 */
@Service(provides = { Clients.class, TenantEntityTreeStorage.Store.class })
public class JDBCClients extends JDBCTenantEntityStore<Client> implements Clients {

	// Hands the base store the entity class and the generated statement set defined below.
	public JDBCClients() {
		super(Client.class, STATEMENTS);
	}

	@Override
	public boolean verify(final Transaction txn, final CompoundPrincipal principal, final String clientId, final char[] secret) {
		// The secret is looked up by client id alone; the only bound parameter is client_id.
		final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("client_id", clientId);
		final Iterator<ResultRow> rows = rows(txn, CLIENT_SECRET, parameters);
		try {
			// An unknown client id yields false rather than an error.
			if (!rows.hasNext()) {
				return false;
			}
			// Column 1 is client_secret, the only selected column. MessageDigest.isEqual compares
			// the UTF-8 bytes without stopping at the first difference, and a null stored secret
			// never matches.
			final String expected = rows.next().get(1, String.class);
			return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
					new String(secret).getBytes(StandardCharsets.UTF_8));
		} finally {
			Closeables.close(rows);
		}
	}

	@Override
	protected Client entity(final Transaction txn, final CompoundPrincipal principal, final ResultRow row) {
		final Client client = new Client();
		client.id(JDBCIdentifiers.valueOf(row, "security_group_id", "id"));
		client.name(row.get("name", String.class));
		client.description(row.get("description", String.class));
		client.authFlow(ApprovalRequest.AuthFlow.valueOf(row.get("auth_flow", String.class)));
		client.clientId(row.get("client_id", String.class));
		client.clientSecret(row.get("client_secret", String.class));
		client.redirectUri(row.get("redirect_uri", String.class));
		client.supportEmail(row.get("support_email", String.class));
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Binds the client's key for the :id parameter of CLIENT_PRIVILEGES.
		JDBCIdentifiers.bind(parameters, principal, client.id());
		final Iterator<ResultRow> privileges = rows(txn, CLIENT_PRIVILEGES, parameters);
		try {
			while (privileges.hasNext()) {
				// Column 1 is the privilege name, and rows arrive ordered by name.
				client.privileges().add(privileges.next().get(1, String.class));
			}
		} finally {
			Closeables.close(privileges);
		}
		return client;
	}

	@Override
	protected Map<String, Object> values(final CompoundPrincipal principal, final Client client) {
		// One timestamp is used for both created_on and updated_on, and the principal's name fills
		// both created_by and updated_by.
		final Timestamp now = new Timestamp(System.currentTimeMillis());
		final Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", client.name());
		values.put("description", client.description());
		// authFlow is dereferenced here, so a client reaching storage needs one; ClientReader
		// validates that @NotNull field first.
		values.put("auth_flow", client.authFlow().name());
		// The response type is derived, not stored by the client: TOKEN for IMPLICIT, otherwise
		// CODE.
		values.put("response_type", client.responseType().name());
		values.put("client_id", client.clientId());
		values.put("client_secret", client.clientSecret());
		values.put("redirect_uri", client.redirectUri());
		values.put("support_email", client.supportEmail());
		values.put(CREATED_BY, principal.getName());
		values.put("created_on", now);
		values.put("updated_by", principal.getName());
		values.put("updated_on", now);
		return values;
	}

	@Override
	protected Client existing(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id,
			final Client update) {
		// A client the principal cannot see is treated like a missing one and answers 404.
		// Otherwise the stored id and secret replace the freshly generated ones on the update.
		final Client existing = entity(txn, principal, id);
		if (existing == null) {
			throw WebException.notFound();
		}
		update.clientId(existing.clientId());
		update.clientSecret(existing.clientSecret());
		return update;
	}

	@Override
	protected void children(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id,
			final Client client) throws SQLException {
		// Each privilege name is resolved to an id among the privileges of the principal's tenant
		// or of security group 10, then linked to the client.
		for (final String privilege : client.privileges()) {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			JDBCIdentifiers.bind(parameters, principal);
			parameters.put("name", privilege);
			final Iterator<ResultRow> rows = rows(txn, PRIVILEGE_BY_NAME, parameters);
			final Number privilegeId;
			try {
				// An unknown name aborts with 400 naming it. Links already inserted for earlier
				// names were written in the same transaction.
				if (!rows.hasNext()) {
					throw WebException.badRequest(Reason.reason(Client.PRIVILEGES,
							new TranslatableMessage("No such privilege: " + privilege)));
				}
				// If the name matches rows in both groups, the id from the first row returned is
				// used.
				privilegeId = rows.next().get(1, Number.class);
			} finally {
				Closeables.close(rows);
			}
			final Map<String, Object> grant = new HashMap<String, Object>();
			// The client's key is bound as :client_id for the link row.
			JDBCIdentifiers.bind(grant, principal, id, "client_id");
			grant.put("privilege_id", privilegeId);
			execute(txn, INSERT_CLIENT_PRIVILEGE, grant);
		}
	}

	@Override
	protected void deleteChildren(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id)
			throws SQLException {
		// A single statement removes every privilege link of the client.
		final Map<String, Object> parameters = new HashMap<String, Object>();
		JDBCIdentifiers.bind(parameters, principal, id);
		execute(txn, DELETE_CLIENT_PRIVILEGES, parameters);
	}

	// This column list drives the generated insert, update, delete and query statements. Clients
	// are keyed naturally by name, and access is limited to the creator.
	private static final Table CLIENTS = Table.table("wwv_flow_rt$clients", "c")
			.column("id", JDBCKey.class)
			.column("security_group_id", NUMERIC_IDENTIFIER_TYPE)
			.column("name", String.class)
			.column("description", String.class)
			.column("auth_flow", String.class)
			.column("response_type", String.class)
			.column("client_id", String.class)
			.column("client_secret", String.class)
			.column("redirect_uri", String.class)
			.column("support_email", String.class)
			.column(CREATED_BY, String.class)
			.column("created_on", Timestamp.class)
			.column("updated_by", String.class)
			.column("updated_on", Timestamp.class)
			.naturalKey("name")
			.access(TenantEntityAccess.CREATOR)
			.build();

	// The five statements are built once, when the class loads, from the CLIENTS table, and are
	// shared by every call.
	private static final JDBCEntityStatements STATEMENTS = new JDBCEntityStatements() {
		private final Statement delete = JDBCEntityStatementBuilder.call().delete(CLIENTS);
		private final Statement entities = JDBCEntityStatementBuilder.query().entities(CLIENTS);
		private final Statement entityById = JDBCEntityStatementBuilder.query().entity(CLIENTS);
		private final Statement insert = JDBCEntityStatementBuilder.call().insert(CLIENTS);
		private final Statement update = JDBCEntityStatementBuilder.call().update(CLIENTS);

		@Override
		public Statement delete() {
			return delete;
		}

		@Override
		public Statement entities() {
			return entities;
		}

		@Override
		public Statement entityById() {
			return entityById;
		}

		@Override
		public Statement insert() {
			return insert;
		}

		@Override
		public Statement update() {
			return update;
		}
	};

	// Selects only the secret for a client id; verify reads it as column 1.
	private static final Statement CLIENT_SECRET = StatementBuilder.query(
			"select c.client_secret from wwv_flow_rt$clients c where c.client_id = :client_id", "client_id");

	// Joins the link table to privileges to turn linked ids into names, sorted by name.
	private static final Statement CLIENT_PRIVILEGES = StatementBuilder.query()
			.append("select p.name from wwv_flow_rt$privileges p, wwv_flow_rt$client_privileges cp"
					+ " where p.id = cp.privilege_id and cp.client_id = :id order by p.name")
			.parameter("id", JDBCKey.class).build();

	// The tenant id is bound as a numeric identifier. Both groups are searched in one query.
	private static final Statement PRIVILEGE_BY_NAME = StatementBuilder.query()
			.append("select p.id from wwv_flow_rt$privileges p where p.name = :name and p.security_group_id in (10, :tenant_id)")
			.parameter("name").parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE).build();

	private static final Statement INSERT_CLIENT_PRIVILEGE = StatementBuilder.call()
			.append("insert into wwv_flow_rt$client_privileges (client_id, privilege_id) values (:client_id, :privilege_id)")
			.parameter("client_id", JDBCKey.class).parameter("privilege_id", JDBCKey.class).build();

	// Deletes all privilege links of one client by its key.
	private static final Statement DELETE_CLIENT_PRIVILEGES = StatementBuilder.call()
			.append("delete from wwv_flow_rt$client_privileges where client_id = :id")
			.parameter("id", JDBCKey.class).build();
}

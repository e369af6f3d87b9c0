/*
 * Stores and reads OAuth clients, approvals, pending approvals, user sessions and their granted
 * scopes in database tables through named-parameter SQL statements. Each public method builds a
 * parameter map, binds tenant-keyed ids through JDBCIdentifiers, and runs a query or call. Most
 * run inside a transaction the caller passes in; accessGranted opens and closes its own through
 * newTransaction. Approval reads share one column projection, so ApprovalRequest.approvalRequest
 * can map rows from several different joins, and the approval's scopes are loaded afterwards by a
 * second query keyed on the approval id. Writes follow a fixed order in createApproval: the
 * approval row first, then an optional pending row, then the scope rows, because the later rows
 * need the generated approval id.
 */
package oracle.dbtools.rt.oauth.jdbc;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCall;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.oauth.AccessTokens;
import oracle.dbtools.rt.oauth.ApprovalRequest;
import oracle.dbtools.rt.oauth.ApprovalRequest.AuthFlow;
import oracle.dbtools.rt.oauth.ApprovalRequest.ResponseType;
import oracle.dbtools.rt.oauth.ApprovalRequest.Scope;
import oracle.dbtools.rt.oauth.ApprovalRequest.Status;
import oracle.dbtools.rt.oauth.BearerTokenVerification;
import oracle.dbtools.rt.oauth.OAuthAuthorization;
import oracle.dbtools.rt.oauth.OAuthAuthorization.OAuthClient;
import oracle.dbtools.rt.oauth.OAuthDataAccess;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;
import oracle.dbtools.rt.web.WebException;

// JDBC backed storage of OAuth clients, approvals and user sessions.
@Service(provides = { JDBCOAuthDataAccess.class, OAuthDataAccess.class }, priority = 1)
public class JDBCOAuthDataAccess implements OAuthDataAccess {

    // Source of transactions and of insert, call and query statements; the service framework
    // injects it through @Reference.
    @Reference
    private JDBCCallProvider jdbc;

    // Runs the row queries issued through the private query helper.
    @Reference
    private QueryProvider query;

    // Used only in newTransaction, to record a connection-pool failure at fine level.
    private static final Log LOG = Log.get(JDBCOAuthDataAccess.class);

    // Opens its own transaction because none is passed in, and closes it in the finally block. The
    // result is unknown both when no session row has this bearer token and when the pool fails;
    // only the first matching row is read.
    @Override
    public BearerTokenVerification accessGranted(CompoundPrincipal principal, TenantIdentifier scopeId, String bearerToken) {
        // The key must match the :bearer_token placeholder in BEARER_TOKEN.
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("bearer_token", bearerToken);
        // TODO: Make sure that no SQLExceptions handled at this level
        // "bubble up" to this point and expose/appear in the bearer verification response

        Transaction txn = null;
        Iterator<ResultRow> matches = null;
        try {
            txn = newTransaction(principal);
            matches = this.query(txn,BEARER_TOKEN_STMT, parameters);
            if (matches.hasNext()) {
                final ResultRow match = matches.next();

                // 1 - approval.security_group_id
                // 2 - approval.id
                // 3 - session.token_expiry
                // 4 - systimestamp
                // 5 - approval.user_name

                // get approval_id
                final TenantIdentifier id = JDBCIdentifiers.valueOf(match, 1);
                // get expiry
                final Timestamp expiry = match.get(3, Timestamp.class);
                // get timestamp
                final Timestamp now = match.get(4, Timestamp.class);
                // get user
                final String userId = match.get(5, String.class);
                // get approved scopes, verify scope
                final List<Scope> scopes = this.approvalScopes(txn, principal, id);
                // get ids
                final List<TenantIdentifier> scopeIds = new ArrayList<TenantIdentifier>(scopes.size());
                // Only the scope ids are kept; these are checked against the requested scopeId.
                for (final Scope scope : scopes) {
                    scopeIds.add(scope.id());
                }
                // The current time passed here is the database's systimestamp column, not the JVM
                // clock, so the expiry is compared on the same clock that stored it.
                return OAuthAuthorization.verifyApproval(scopeId, expiry, now, userId, scopeIds);
            }
        } catch (ConnectionPoolException e) {
            // TODO: exception handling/logging
            return BearerTokenVerification.unknown();
        } finally {
            // This method created the transaction, so it closes it here, after the row iterator;
            // the other methods close only their statements and leave the caller's transaction
            // open.
            Closeables.close(matches, txn);
        }
        // Reached only when the bearer token matched no session row.
        return BearerTokenVerification.unknown();
    }

    /**
     * Used in the OAuth3-legged authorization code flow to read the approval request details
     * for the current user/client combination and display to the user.
     */
    @Override
    public ApprovalRequest approvalRequest(final CompoundPrincipal principal, final Transaction txn, final String userId,
            final String clientId) {
        ApprovalRequest existing = null;
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("user_id", userId);
            parameters.put("client_id", clientId);
            // APPROVAL_STMT matches on the user name and the public client_id string
            // (c.client_id), not on the internal client key.
            matches = this.query(txn, APPROVAL_STMT, parameters);
            if (matches.hasNext()) {
                // TODO: exception handling, or lient exception here is database integrity problem
                final ResultRow row = matches.next();
                // Only the first row is mapped; any further rows for the same user and client are
                // ignored.
                existing = this.approvalRequest(row);
            }
            // Add scopes if an existing approval
            if (existing != null) {
                // The scopes come from a second query on the approval id and are appended to the
                // request's own scope list, so that list must accept additions.
                final List<Scope> scopes = this.approvalScopes(txn, principal, existing.id());
                existing.scopes().addAll(scopes);
            }
        } catch (ConnectionPoolException e) {
            // TODO: exception handling - return nothing for now
            return null;
        } finally {
            // Only the iterator is closed; the caller owns the transaction.
            Closeables.close(matches);
        }
        return existing;
    }

    // Read a registered client
    @Override
    public OAuthClient client(final CompoundPrincipal principal, final Transaction txn, final String clientId) {
        OAuthClient expected = null;
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("client_id", clientId);
            // VERIFY_CLIENT_STMT matches on client_id alone and has no tenant filter, so the first
            // matching client row is used.
            matches = this.query(txn, VERIFY_CLIENT_STMT, parameters);
            if (matches.hasNext()) {
                // TODO: exception handling, or lient exception here is database integrity problem
                expected = new OAuthClient();
                final ResultRow row = matches.next();
                final ColumnIterator columns = new ColumnIterator(row);
                // JDBCIdentifiers.valueOf consumes the leading security_group_id and id columns,
                // leaving the iterator on name. The reads below must follow VERIFY_CLIENT's select
                // order exactly. AuthFlow.valueOf and ResponseType.valueOf throw if the stored
                // text is null or is not an exact constant name.
                expected.id = JDBCIdentifiers.valueOf(columns);
                // name
                expected.name = columns.next(String.class);
                // description
                expected.description = columns.next(String.class);
                // auth_flow
                expected.authFlow = AuthFlow.valueOf(columns.next(String.class));
                // response_type
                expected.responseType = ResponseType.valueOf(columns.next(String.class));
                // client_id
                expected.clientId = columns.next(String.class);
                // client_secret
                expected.secret = columns.next(String.class);
                // redirect_uri
                expected.redirectUri = columns.next(String.class);
                // support_email
                expected.email = columns.next(String.class);
                // get client scopes
                expected.scopes = this.clientScopes(txn, principal, expected.id);
            }
        } catch (ConnectionPoolException e) {
            // TODO: exception handling - return nothing for now
            return null;
        } finally {
            Closeables.close(matches);
        }
        // Null when no client row matched or the pool failed.
        return expected;
    }

    // Same insert path as createApprovedRequest; only the stored status differs (PENDING).
    @Override
    public void createApprovalRequest(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar) {
        this.createApproval(principal,txn,ar,Status.PENDING);
    }

    // Stores the request with APPROVED status.
    @Override
    public void createApprovedRequest(final CompoundPrincipal principal, final Transaction txn, final ApprovalRequest ar) {
        this.createApproval(principal, txn, ar, Status.APPROVED);
    }

    // Links an existing approval to the client's state value, so that pendingApproval can later
    // find the approval by that state. ar.id() must already be set, which createApproval does
    // before calling here. This method takes its own created timestamp.
    @Override
    public void createPendingApproval(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar) {
        final Timestamp created = new Timestamp(System.currentTimeMillis());
        JDBCCall insertPendingApproval = null;
        try {
            // Only requests carrying client state are pended
            final String clientState = ar.state();
            // A null state inserts nothing and leaves pendingId unchanged.
            if (clientState != null) {
                insertPendingApproval = jdbc.insert(txn, CREATE_PENDING_APPROVAL_STMT, "ID");
                final Map<String, Object> pendingParams = new HashMap<String, Object>();
                // The name approval_id matches the key parameter declared in
                // CREATE_PENDING_APPROVAL_STMT.
                JDBCIdentifiers.bind(pendingParams, principal, ar.id(), "approval_id");
                pendingParams.put("client_state", clientState);
                pendingParams.put("user_id", ar.userId());
                pendingParams.put("created", created);
                insertPendingApproval.bind(pendingParams);
                final Map<String, Object> keys = insertPendingApproval.execute();
                ar.pendingId(JDBCIdentifiers.generatedId(principal, keys));
            }
        } catch (SQLException e) {
            // An integrity-constraint violation returns quietly, leaving ar.pendingId unset. Any
            // other SQL failure becomes an internal-error WebException.
            if (e instanceof SQLIntegrityConstraintViolationException) {
                return;
            } else {
                throw WebException.internalError(e);
            }
        } finally {
            Closeables.close(insertPendingApproval);
        }
    }

    // Stores a session row holding both tokens and their expiries for an approval, and returns the
    // generated session id.
    @Override
    public TenantIdentifier createUserSession(final CompoundPrincipal principal, final Transaction txn, final ApprovalRequest ar,
            final AccessTokens accessTokens) {
        final Timestamp created = new Timestamp(System.currentTimeMillis());
        JDBCCall setBearer = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            // The approval id is bound under the default name id, which CREATE_USER_SESSION writes
            // into approval_id.
            JDBCIdentifiers.bind(parameters, principal, ar.id());
            parameters.put("created", created);
            parameters.put("bearer_token", accessTokens.accessToken());
            parameters.put("refresh_token", accessTokens.refreshToken());
            // new Timestamp(long) reads the expiry as milliseconds since the epoch.
            parameters.put("token_expiry", new Timestamp(accessTokens.accessExpiry()));
            parameters.put("refresh_expiry", new Timestamp(accessTokens.refreshExpiry()));
            parameters.put("user_id", ar.userId());
            setBearer = jdbc.insert(txn, CREATE_USER_SESSION_STMT, "ID");
            setBearer.bind(parameters);
            final Map<String, Object> keys = setBearer.execute();
            return JDBCIdentifiers.generatedId(principal, keys);
        } catch (SQLException e) {
            throw WebException.internalError(e);
        } finally {
            Closeables.close(setBearer);
        }
    }

    // Deletes one approval row addressed by tenant and id; if nothing matches, the delete affects
    // zero rows and no error is raised.
    @Override
    public void deleteApprovalRequest(final CompoundPrincipal principal, final Transaction txn, final TenantIdentifier id) {
        JDBCCall stmt = null;
        try {
            stmt = jdbc.call(txn, DELETE_APPROVAL_STMT);
            final Map<String, Object> parameters = new HashMap<String, Object>();
            // bind supplies both :tenant_id and :id, so an id from another tenant matches no row.
            JDBCIdentifiers.bind(parameters, principal, id);
            stmt.bind(parameters);
            stmt.execute();
        } catch (SQLException e) {
            throw WebException.internalError(e);
        } finally {
            Closeables.close(stmt);
        }
    }

    // Same pattern as deleteApprovalRequest, run against the user-session table.
    @Override
    public void deleteUserSession(final CompoundPrincipal principal, final Transaction txn, final TenantIdentifier id) {
        JDBCCall stmt = null;
        try {
            stmt = jdbc.call(txn, DELETE_USER_SESSION_STMT);
            final Map<String, Object> parameters = new HashMap<String, Object>();
            JDBCIdentifiers.bind(parameters, principal, id);
            stmt.bind(parameters);
            stmt.execute();
        } catch (SQLException e) {
            throw WebException.internalError(e);
        } finally {
            // TODO: exception handling of resource close
            Closeables.close(stmt);
        }
    }

    // Opens the transaction as the listener principal derived from the caller's principal. A
    // SQLException is rethrown as an unchecked JDBCException. A pool failure is logged and null is
    // returned, so callers receive null in that case.
    @Override
    public Transaction newTransaction(final CompoundPrincipal principal) {
        try {
            return jdbc.transaction(ApexListenerJDBCPrincipal.apexListener(principal));
        } catch (final SQLException e) {
            throw JDBCException.wrap(e);
        } catch (final ConnectionPoolException e) {
            LOG.fine(e);
            // TODO: throw exception here
            return null;
        }
    }

    // Parsing is delegated to JDBCIdentifiers so that text ids match the ids this class generates.
    @Override
    public TenantIdentifier parseId(String text) {
        return JDBCIdentifiers.parseId(text);
    }


    /**
     * Used in the OAuth3-legged authorization code flow to read the approval request details
     * from a previously pended authorization request.
     */
    @Override
    public ApprovalRequest pendingApproval(final CompoundPrincipal principal, final Transaction txn, final String state) {
        // Calls JDBCQuery directly rather than the query helper, and closes both the iterator and
        // the query in the finally block.
        ApprovalRequest ar = null;
        JDBCQuery query = null;
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            // Called with no id, bind fills only the tenant for :tenant_id.
            JDBCIdentifiers.bind(parameters, principal);
            parameters.put("client_state", state);
            query = jdbc.query(txn,APPROVAL_BY_CLIENT_STATE_STMT,false);
            query.bind(parameters);
            matches = query.execute();
            if (matches.hasNext()) {
                final ResultRow row = matches.next();
                ar = this.approvalRequest(row);
                // Scopes come from the approval's own scope rows, keyed by the approval id read
                // from the row.
                ar.scopes().addAll(this.approvalScopes(txn, principal, ar.id()));
            }
        } catch (SQLException e) {
            throw WebException.internalError(e);
        } finally {
            Closeables.close(matches, query);
        }
        // Null when no pending row has this state in the caller's tenant.
        return ar;
    }

    // get user session and approval
    // needed for refresh
    @Override
    public Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval(CompoundPrincipal principal, Transaction txn,
            OAuthClient client, String refreshToken) {
        // Finds the approval through a refresh token and pairs it with the id of the session that
        // holds that token.
        Pair<TenantIdentifier,ApprovalRequest> sessionAndApproval = null;
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("refresh_token", refreshToken);
            matches = this.query(txn, APPROVAL_BY_REFRESH_TOKEN_STMT, parameters );
            if (matches.hasNext()) {
                // TODO: exception handling, or lient exception here is database integrity problem
                final ResultRow row = matches.next();
                final ApprovalRequest existing = this.approvalRequest(row);
                if (existing != null) {
                    // The session id is built from column 1 (the approval's security_group_id) and
                    // the last column, us.id. For example, 12 projection columns plus 2 pending
                    // columns plus us.id give row.size() = 15, so columns 1 and 15 are used.
                    final TenantIdentifier userSessionId = JDBCIdentifiers.valueOf(row, 1, row.size());
                    // Add scopes if an existing approval
                    final List<Scope> scopes = this.approvalScopes(txn, principal, existing.id());
                    existing.scopes().addAll(scopes);
                    sessionAndApproval = Pair.pair(userSessionId, existing);
                }
            }
        } catch (ConnectionPoolException e) {
            // TODO: exception handling - return nothing for now
            return null;
        } finally {
            Closeables.close(matches);
        }
        return sessionAndApproval;
    }

    // Moves an approval found through its pending row from one of the expected statuses to
    // newStatus, then removes the pending row. A second call with the same pendingId therefore
    // finds nothing and returns null.
    @Override
    public ApprovalRequest updatePendingApproval(CompoundPrincipal principal, Transaction txn, TenantIdentifier pendingId, String expectedUserId,
            Status newStatus, Status... expectedStatus) {
        ApprovalRequest ar = null;
        JDBCQuery query = null;
        Iterator<ResultRow> matches = null;
        JDBCCall update = null;
        JDBCCall deletePending = null;
        try {
            // Get approval details, extract security group
            final Map<String, Object> parameters = new HashMap<String, Object>();
            // At first, id in the map holds the pending id that APPROVAL_BY_PENDING_ID filters on.
            JDBCIdentifiers.bind(parameters, principal, pendingId);
            query = jdbc.query(txn,APPROVAL_BY_PENDING_ID_STMT,false);
            query.bind(parameters);
            matches = query.execute();
            if (matches.hasNext()) {
                final ResultRow row = matches.next();
                // The returned request carries expectedUserId as its user name, in place of the
                // value read from the row.
                ar = this.approvalRequest(row).userId(expectedUserId);
                ar.pendingId(pendingId);
                // Verify expected status
                if (!this.expectedStatus(ar.status(), expectedStatus)) {
                    throw WebException.badRequest();
                }
                // Rebinds id in the same map to the approval id, so UPDATE_STATUS targets the
                // approval row rather than the pending row.
                JDBCIdentifiers.bind(parameters, principal,ar.id());
                parameters.put("status", newStatus.toString());
                update = jdbc.call(txn,UPDATE_STATUS_STMT);
                update.bind(parameters);
                update.execute();
                ar.status(newStatus);
                // Delete the pending approval
                deletePending = jdbc.call(txn, DELETE_PENDING_APPROVAL_STMT);
                // Rebinds id back to the pending id before the pending row is deleted.
                JDBCIdentifiers.bind(parameters, principal, pendingId);
                deletePending.bind(parameters);
                deletePending.execute();
            }
        } catch (SQLException e) {
            throw WebException.internalError(e);
        } finally {
            // Resources are closed in the reverse of the order they were opened.
            Closeables.close(deletePending,update,matches,query);
        }
        return ar;
    }

    // Mapping depends on the column order of _APPROVAL_PROJECTION, which every approval query
    // keeps as its leading columns.
    private ApprovalRequest approvalRequest(ResultRow row) {
        return ApprovalRequest.approvalRequest(row);
    }

    // There is no catch here, so failures from the query propagate to the calling method, whose
    // own handling then applies.
    private List<Scope> approvalScopes(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {
        final ArrayList<Scope> scopes = new ArrayList<Scope>();
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            JDBCIdentifiers.bind(parameters, principal, id);
            matches = this.query(txn, GET_APPROVAL_SCOPES_STMT, parameters);
            // Each privilege row is converted to a Scope lazily as the iterator is drained into
            // the list.
            Iterator<Scope> allScopes = Iterators.transform(matches, new RowToOAuthScope());
            Iterators.add(scopes, allScopes, false);
        } finally {
            Closeables.close(matches);
        }
        return scopes;
    }

    /**
     * Return the clients approved scopes
     */
    private List<Scope> clientScopes(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier id) {
        final ArrayList<Scope> scopes = new ArrayList<Scope>();
        Iterator<ResultRow> matches = null;
        try {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            JDBCIdentifiers.bind(parameters, principal, id);
            matches = this.query(txn, GET_CLIENT_SCOPES_STMT, parameters);
            Iterator<Scope> allScopes = Iterators.transform(matches, new RowToOAuthScope());
            Iterators.add(scopes, allScopes, false);
        } finally {
            Closeables.close(matches);
        }
        return scopes;
    }

    // Inserts the approval and keeps its generated id. It then inserts a pending row when the
    // request carries state, and finally one scope row per scope, all in the caller's transaction.
    private void createApproval(final CompoundPrincipal principal, final Transaction txn, final ApprovalRequest ar, final Status status) {
        JDBCCall insert = null;
        try {
            // The approval and scope rows share this one timestamp; the pending row gets its own
            // in createPendingApproval.
            final Timestamp created = new Timestamp(System.currentTimeMillis());
            insert = jdbc.insert(txn, CREATE_APPROVAL_STMT, "ID");
            final Map<String, Object> params = new HashMap<String, Object>();

            params.put("user_id",ar.userId());
            // The internal client key is bound here, not the public client_id string; it fills the
            // approvals table's client_id column.
            JDBCIdentifiers.bind(params, principal, ar.clientKey(), "client_id");
            params.put("created", created);
            params.put("status", status.toString());
            insert.bind(params);
            final Map<String, Object> keys = insert.execute();
            // The generated id must be set before the pending and scope inserts, because both
            // reference it.
            ar.id(JDBCIdentifiers.generatedId(principal, keys));
            // createPendingApproval also skips a null state, so this check only avoids the extra
            // call.
            if (ar.state() != null) {
                this.createPendingApproval(principal, txn, ar);
            }
            JDBCCall insertScope = null;
            try {
                for (final Scope scope : ar.scopes()) {
                    // The scope insert is prepared on the first scope only; with no scopes, no
                    // statement is opened or executed.
                    if (insertScope == null) insertScope = jdbc.insert(txn, CREATE_APPROVAL_SCOPE_STMT);
                    final Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("created", created);
                    parameters.put("user_id",ar.userId());
                    JDBCIdentifiers.bind(parameters, principal, scope.id(), "scope_id");
                    JDBCIdentifiers.bind(parameters, principal, ar.id(), "approval_id");
                    insertScope.bind(parameters);
                    // Each scope row is added to the batch and sent in one execute after the loop.
                    insertScope.batch();
                }
                if (insertScope != null) {
                    insertScope.execute();
                }
            } finally {
                // TODO: exception handling of resource close
                Closeables.close(insertScope);
            }
        } catch (SQLException e) {
            throw WebException.internalError(e);
        }   finally {
            // TODO: exception handling of resource close
            Closeables.close(insert);
        }
    }

    // Linear search over the accepted statuses. An empty array yields false, and a null
    // actualStatus never matches.
    private boolean expectedStatus(final Status actualStatus, final Status... expectedStatuses) {
        for (final Status expectedStatus : expectedStatuses) {
            if (expectedStatus.equals(actualStatus)) {
                return true;
            }
        }
        return false;
    }

    // Runs one statement through the QueryProvider in the given transaction and returns its rows.
    private Iterator<ResultRow> query(final Transaction txn, final Statement stmt, final Map<String, Object> parameters) {
        return query.query(txn, stmt, parameters, false);
    }

    // String.replace swaps every occurrence of the placeholder. _APPROVAL_PROJECTION holds it
    // once, so its two typed null columns become p.id and p.client_state, keeping the column count
    // at 14. Both strings are compile-time constants, so this runs safely during static
    // initialisation.
    private static final String addPendingApprovalColumns(final String projection) {
        return projection.replace(__DUMMY_PENDING_PROJECTION, ", p.id, p.client_state");
    }

    // Returns the same five columns, in the same order, as GET_APPROVAL_SCOPES, so one row mapper
    // serves both.
    private static final String GET_CLIENT_SCOPES = "select s.security_group_id, s.id, s.name, s.label, s.description from wwv_flow_rt$privileges s, wwv_flow_rt$client_privileges cs where s.id = cs.privilege_id and cs.client_id = :id and s.security_group_id in (10,:tenant_id)";

    // Declared through keyParameter, like the other id-keyed statements, so callers bind it with
    // JDBCIdentifiers.bind.
    static final Statement GET_CLIENT_SCOPES_STMT = JDBCIdentifiers
            .keyParameter(
                    StatementBuilder
                            .query()
                            .append(GET_CLIENT_SCOPES))
            .build();

    // Placeholder columns, swapped for the pending approval columns in queries joining pending approvals
    private static final String __DUMMY_PENDING_PROJECTION = ", cast(null as integer), cast(null as varchar(255))";

    // Fourteen columns: approval tenant and id first, then user, the client key (c.id), status and
    // the client fields, then two placeholder columns that keep the layout equal to queries that
    // join pending approvals.
    private static final String _APPROVAL_PROJECTION = "select a.security_group_id, a.id, a.user_name, c.id, a.status, c.name, c.description, c.response_type," + " c.client_id, c.client_secret, c.redirect_uri, c.support_email" + __DUMMY_PENDING_PROJECTION;

    // Base select joining each approval to its client; APPROVAL_STMT appends its user and client
    // filters to it.
    private static final String _APPROVAL_SELECT = _APPROVAL_PROJECTION
            + " from wwv_flow_rt$approvals a, wwv_flow_rt$clients c where c.id = a.client_id";

    private static final String APPROVAL_BY_APPROVAL_ID = _APPROVAL_PROJECTION
            + " from wwv_flow_rt$approvals a, wwv_flow_rt$clients c" + " where c.id = a.client_id and a.user_name =:user_id and c.client_id = :client_id";

    // The placeholder columns are replaced by the pending row's id and state. The filter on client
    // state is scoped to the caller's tenant through p.security_group_id.
    private static final String APPROVAL_BY_CLIENT_STATE = addPendingApprovalColumns(_APPROVAL_PROJECTION)
            + " from wwv_flow_rt$approvals a, wwv_flow_rt$clients c, wwv_flow_rt$pending_approvals p where c.id = a.client_id"
            + " and p.client_state = :client_state and p.security_group_id = :tenant_id and a.id = p.approval_id";
    // tenantKeyParameter declares only the tenant key, and client_state is added as a plain
    // parameter, matching the two placeholders in the SQL.
    private static final Statement APPROVAL_BY_CLIENT_STATE_STMT = JDBCIdentifiers
            .tenantKeyParameter(
                    StatementBuilder.query().append(APPROVAL_BY_CLIENT_STATE)).parameter(
                    "client_state").build();

    // Same join as APPROVAL_BY_CLIENT_STATE, but it selects the pending row by its id within the
    // tenant.
    private static final String APPROVAL_BY_PENDING_ID = addPendingApprovalColumns(_APPROVAL_PROJECTION)
            + " from wwv_flow_rt$approvals a, wwv_flow_rt$clients c, wwv_flow_rt$pending_approvals p where c.id = a.client_id"
            + " and p.id = :id and p.security_group_id = :tenant_id and a.id = p.approval_id";

    // keyParameter covers the :id and :tenant_id placeholders used here.
    private static final Statement APPROVAL_BY_PENDING_ID_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.query().append(APPROVAL_BY_PENDING_ID)).build();

    // Appends us.id after the placeholder columns, making it the fifteenth and last column that
    // sessionAndApproval reads by row.size().
    private static final String APPROVAL_BY_REFRESH_TOKEN = _APPROVAL_PROJECTION + ", us.id "
            + " from wwv_flow_rt$approvals a, wwv_flow_rt$clients c, wwv_flow_rt$user_sessions"
            + " us where c.id = a.client_id and us.refresh_token = :refresh_token"
            + " and a.id = us.approval_id";

    // The only bound value is refresh_token; the SQL has no tenant filter.
    private static final Statement APPROVAL_BY_REFRESH_TOKEN_STMT = StatementBuilder.query()
            .append(APPROVAL_BY_REFRESH_TOKEN).parameter("refresh_token").build();

    // Information required for an approval for the current user/client combination
    private static final Statement APPROVAL_STMT = StatementBuilder.query(_APPROVAL_SELECT
            + " and a.user_name =:user_id and c.client_id = :client_id", "user_id", "client_id");

    // Column 4, systimestamp, gives the database's current time for the expiry check in
    // accessGranted.
    private static final String BEARER_TOKEN = "select a.security_group_id, a.id, us.token_expiry, systimestamp,"
            + " a.user_name from wwv_flow_rt$approvals a, wwv_flow_rt$user_sessions"
            + " us where us.bearer_token = :bearer_token"
            + " and us.approval_id = a.id";

    // Shorthand form that takes the SQL and its parameter names together.
    private static final Statement BEARER_TOKEN_STMT = StatementBuilder.query(BEARER_TOKEN, "bearer_token");

    // user_id is bound once but used three times: as the approval's user name and, upper-cased, as
    // both the creator and the updater.
    private static final String CREATE_APPROVAL = "insert into wwv_flow_rt$approvals"
            + " (user_name,status,client_id,security_group_id"
            + ",created_by,created_on,updated_by,updated_on)"
            + " values(:user_id,:status,:client_id," + ":tenant_id,"
            + "upper(:user_id),:created,"
            + "upper(:user_id),:created)";

    // One row per granted privilege, with creator and updater columns filled as in
    // CREATE_APPROVAL.
    private static final String CREATE_APPROVAL_SCOPE = "insert into wwv_flow_rt$approval_privs"
            + " (approval_id,privilege_id,security_group_id,created_by,created_on,updated_by,updated_on)"
            + " values(:approval_id,:scope_id,:tenant_id,"
            + "upper(:user_id),:created,"
            + "upper(:user_id),:created)";

    // approval_id and scope_id are declared as key parameters so they bind from tenant-qualified
    // ids; created is typed as a Timestamp.
    private static final Statement CREATE_APPROVAL_SCOPE_STMT = JDBCIdentifiers
            .keyParameter(
                    StatementBuilder.call().append(CREATE_APPROVAL_SCOPE),
                    "approval_id", "scope_id").parameter("created", Timestamp.class)
            .build();

    // client_id is a key parameter because it receives the internal client key from
    // ar.clientKey().
    private static final Statement CREATE_APPROVAL_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(CREATE_APPROVAL), "client_id").parameter(
            "user_id").parameter("status", Status.class).parameter("created",
            Timestamp.class).build();

    // Rows here are found later by client_state in APPROVAL_BY_CLIENT_STATE and removed by
    // DELETE_PENDING_APPROVAL.
    private static final String CREATE_PENDING_APPROVAL = "insert into wwv_flow_rt$pending_approvals"
            + " (approval_id,client_state,security_group_id,created_by,created_on,updated_by,updated_on)"
            + " values(:approval_id,:client_state,:tenant_id,"
            + "upper(:user_id),:created,"
            + "upper(:user_id),:created)";

    // approval_id is declared as a key parameter to match the bind call in createPendingApproval.
    private static final Statement CREATE_PENDING_APPROVAL_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(CREATE_PENDING_APPROVAL), "approval_id").parameter(
            "client_state").parameter("created", Timestamp.class).build();

    // :id here carries the approval id that the session belongs to.
    private static final String CREATE_USER_SESSION = "insert into wwv_flow_rt$user_sessions"
            + " (approval_id,bearer_token,refresh_token,token_expiry,"
            + "refresh_expiry,security_group_id,created_by,created_on,updated_by,updated_on)"
            + " values(:id,:bearer_token,:refresh_token,:token_expiry,:refresh_expiry,:tenant_id,"
            + "upper(:user_id),:created,"
            + "upper(:user_id),:created)";

    // Both expiries and created are typed as Timestamp, matching the values built in
    // createUserSession.
    private static final Statement CREATE_USER_SESSION_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(CREATE_USER_SESSION)).parameter("bearer_token").parameter(
            "token_expiry", Timestamp.class).parameter("refresh_token").parameter(
            "refresh_expiry", Timestamp.class).parameter("user_id").parameter("created",
            Timestamp.class).build();

    // Both filters must match, so only a session in the bound tenant can be removed.
    private static final String DELETE_USER_SESSION = "delete from wwv_flow_rt$user_sessions"
            + " where security_group_id = :tenant_id and id = :id";

    // The approval row is addressed by tenant and id together.
    private static final String DELETE_APPROVAL = "delete from wwv_flow_rt$approvals"
            + " where security_group_id = :tenant_id and id = :id";

    // Bound through JDBCIdentifiers.bind in deleteApprovalRequest.
    private static final Statement DELETE_APPROVAL_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(DELETE_APPROVAL)).build();

    // Used by updatePendingApproval after the status update, with id rebound to the pending id.
    private static final String DELETE_PENDING_APPROVAL = "delete from wwv_flow_rt$pending_approvals"
            + " where security_group_id = :tenant_id and id = :id";

    // keyParameter covers the :id and :tenant_id placeholders used by the pending-row delete.
    private static final Statement DELETE_PENDING_APPROVAL_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(DELETE_PENDING_APPROVAL)).build();

    // Bound through JDBCIdentifiers.bind in deleteUserSession.
    private static final Statement DELETE_USER_SESSION_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(DELETE_USER_SESSION)).build();

     // Get the assigned privileges
    private static final String GET_APPROVAL_SCOPES = "select s.security_group_id, s.id, s.name, s.label, s.description from "
            + "wwv_flow_rt$privileges"
            + " s, "
            + "wwv_flow_rt$approval_privs"
            + " p where s.id = p.privilege_id and p.approval_id = :id";

    // Filters on the approval id alone.
    private static final Statement GET_APPROVAL_SCOPES_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.query().append(GET_APPROVAL_SCOPES)).build();


    // The status column receives the Status constant's text, produced by toString in
    // updatePendingApproval.
    private static final String UPDATE_STATUS = "update wwv_flow_rt$approvals"
            + " set status = :status where security_group_id = :tenant_id and id = :id";

    // status is typed as a String because updatePendingApproval binds newStatus.toString().
    private static final Statement UPDATE_STATUS_STMT = JDBCIdentifiers.keyParameter(
            StatementBuilder.call().append(UPDATE_STATUS)).parameter("status", String.class).build();

    // Column order here must match the ColumnIterator reads in client().
    private static final String VERIFY_CLIENT = "select security_group_id,id,name,description,auth_flow,response_type,client_id,client_secret,redirect_uri,support_email"
            + " from wwv_flow_rt$clients where client_id = :client_id";

    // Bound only by client_id, which is the public client identifier string.
    private static final Statement VERIFY_CLIENT_STMT = StatementBuilder.query(VERIFY_CLIENT, "client_id");

}

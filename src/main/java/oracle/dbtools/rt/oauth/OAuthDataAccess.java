/*
 * Storage of OAuth clients, approvals, pending approvals and user sessions (issued tokens).
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Every method except accessGranted, newTransaction and parseId takes a Transaction. Callers
 * therefore obtain one from newTransaction before using them and pass it to each call in turn.
 */
public interface OAuthDataAccess {

	/**
	 * Unlike the other lookups, this one takes no transaction. It reports the token's status and
	 * user for the given scope as a BearerTokenVerification.
	 */
	BearerTokenVerification accessGranted(CompoundPrincipal principal, TenantIdentifier scopeId, String bearerToken);

	ApprovalRequest approvalRequest(CompoundPrincipal principal, Transaction txn, String userId, String clientId);

	OAuthAuthorization.OAuthClient client(CompoundPrincipal principal, Transaction txn, String clientId);

	void createApprovalRequest(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar);

	void createApprovedRequest(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar);

	void createPendingApproval(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar);

	/**
	 * Stores the session for the approval and its access tokens, and returns the identifier the
	 * new session was given.
	 */
	TenantIdentifier createUserSession(CompoundPrincipal principal, Transaction txn, ApprovalRequest ar, AccessTokens accessTokens);

	void deleteApprovalRequest(CompoundPrincipal principal, Transaction txn, TenantIdentifier id);

	void deleteUserSession(CompoundPrincipal principal, Transaction txn, TenantIdentifier id);

	/** @return a new transaction, or {@code null} when this storage is not available */
	Transaction newTransaction(CompoundPrincipal principal);

	/**
	 * Converts the text form of an identifier back into a TenantIdentifier, so ids received as
	 * text can be passed to the delete and update methods.
	 */
	TenantIdentifier parseId(String text);

	ApprovalRequest pendingApproval(CompoundPrincipal principal, Transaction txn, String state);

	/**
	 * Finds, by refresh token for the given client, both the stored session's identifier and its
	 * approval, returned together as a pair.
	 */
	Pair<TenantIdentifier, ApprovalRequest> sessionAndApproval(CompoundPrincipal principal, Transaction txn,
			OAuthAuthorization.OAuthClient client, String refreshToken);

	/**
	 * Takes the pending approval's identifier, the user it is expected to belong to, the status to
	 * set and, as varargs, the statuses it is expected to be in. Callers may pass one or several
	 * expected statuses, or none.
	 */
	ApprovalRequest updatePendingApproval(CompoundPrincipal principal, Transaction txn, TenantIdentifier pendingId,
			String expectedUserId, ApprovalRequest.Status newStatus, ApprovalRequest.Status... expectedStatus);
}

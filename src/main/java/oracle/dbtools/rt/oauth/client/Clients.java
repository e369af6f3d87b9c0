/*
 * The registered OAuth clients of a tenant.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

public interface Clients {

	Transaction newTransaction(CompoundPrincipal principal);

	/**
	 * @return TRUE if a client with the id is registered and its secret is {@code secret}
	 */
	boolean verify(Transaction txn, CompoundPrincipal principal, String clientId, char[] secret);

	/**
	 * @param txn the transaction to use, or {@code null} to use one of its own
	 * @return the client, or {@code null} if the principal may not see it or it does not exist
	 */
	Client entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier id);

	void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier id);

	/**
	 * @return the clients the principal registered
	 */
	Iterable<Client> entities(Transaction txn, CompoundPrincipal principal);
}

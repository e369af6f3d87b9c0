/*
 * Lists the OAuth clients visible to the requesting principal as a feed under the clients URI
 * templates. The base collection handler opens a transaction through transaction() and then pulls
 * items(). Each client becomes a feed item whose row holds only its name and client id, and the
 * underlying client iterable is closed along with the returned iterator.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ClientsRequestHandler extends TenantEntityCollectionRequestHandler {
	public ClientsRequestHandler() {
		super(OAuthProfile.CLIENT_URI_TEMPLATES, OAuthProfile.OAUTH_CLIENT_JSON);
	}

	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		return new ClientReader(validator);
	}

	@Override
	protected Iterator<FeedItem> items(final Transaction txn, final RequestEntity request) {
		// The clients come only from those Clients returns for the request principal within the
		// given transaction.
		Iterable<Client> clientsForUser = clients.entities(txn, request.principal());
		// The iterable is registered with ResourceTracker as well as being closed through the
		// returned iterator.
		ResourceTracker.track(clientsForUser);
		Iterable<FeedItem> items = Iterables.transform(clientsForUser, new Transform<Client, FeedItem>() { 
			@Override
			public FeedItem apply(final Client client) {
				return new  FeedItem() { 					
					@Override
					public String id() {
						// The feed id is built from the request principal together with the
						// client's id, not from the client id alone.
						return TenantIdentifiers.string(request.principal(), client.id());
					}
					
					@Override
					public ResultRow item() {
						// The row columns are the NAME and CLIENT_ID constants, so the feed shows
						// "name" and "clientId" and nothing else of the client.
						return ResultRows.row(
								new String[] { NAME, CLIENT_ID }, 
								new String[] { client.name(), client.clientId() });
					}
				};
			}
		});

		// Closing the returned iterator also closes clientsForUser, so a caller that stops
		// iterating early still releases it.
		return Iterators.alsoClose(items.iterator(), clientsForUser);
	}

	@Override
	protected Transaction transaction(CompoundPrincipal principal) {
		return clients.newTransaction(principal);
	}

	@Reference
	private Clients clients;
	
	@Reference
	private Validator validator;

	private static final String CLIENT_ID = "clientId";
	
	private static final String NAME = "name";
}

/*
 * Persists an entity graph read from a request body (an entity with the entities that belong to
 * it), handing it to the store that keeps that kind of entity.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;

@Service
public class TenantEntityTreeStorage {

	/**
	 * Keeps one kind of entity graph. Each such store is a service providing this type.
	 */
	public interface Store {
		/**
		 * @return TRUE if this store keeps graphs rooted at that entity
		 */
		boolean stores(TenantEntity graph);

		/**
		 * Stores a new graph in the principal's tenant.
		 * @return the identifier of the graph's root entity
		 */
		TenantIdentifier create(CompoundPrincipal principal, TenantEntity graph);

		/**
		 * Replaces the stored graph whose root entity has the identifier.
		 */
		void update(CompoundPrincipal principal, TenantIdentifier id, TenantEntity graph);
	}

	public TenantEntityTreeStorage() {
	}

	/**
	 * Stores a new graph in the principal's tenant.
	 * @return the identifier of the graph's root entity
	 */
	public TenantIdentifier create(CompoundPrincipal principal, TenantEntity graph) {
		return store(graph).create(principal, graph);
	}

	/**
	 * Replaces the stored graph whose root entity has the identifier.
	 */
	public void update(CompoundPrincipal principal, TenantIdentifier id, TenantEntity graph) {
		store(graph).update(principal, id, graph);
	}

	private Store store(TenantEntity graph) {
		for (Store store : stores) {
			if (store.stores(graph)) {
				return store;
			}
		}
		throw new IllegalStateException("No store keeps: " + graph.getClass().getName());
	}

	@Reference
	private Iterable<Store> stores;
}

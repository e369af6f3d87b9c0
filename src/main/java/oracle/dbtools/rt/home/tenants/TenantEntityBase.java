/*
 * Holds the identifier, the parent identifier and the metadata every tenant entity has.
 */
package oracle.dbtools.rt.home.tenants;

/**
 * The id, parent id and metadata are plain mutable fields with no checks, so an entity holds
 * whatever its store or reader sets last.
 */
public abstract class TenantEntityBase implements TenantEntity {

	protected TenantEntityBase() {
	}

	@Override
	public TenantIdentifier id() {
		return id;
	}

	@Override
	public void id(TenantIdentifier id) {
		this.id = id;
	}

	@Override
	public Metadata metadata() {
		return metadata;
	}

	@Override
	public TenantIdentifier parentId() {
		return parentId;
	}

	@Override
	public void parentId(TenantIdentifier parentId) {
		this.parentId = parentId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + "]";
	}

	/**
	 * Null until set, as for an entity not yet stored; TenantEntityAuthorizationPolicy grants no
	 * access to an entity whose id is null.
	 */
	private TenantIdentifier id;
	/**
	 * Starts as NO_PARENT, so an entity whose parent was never set reports NO_PARENT rather than
	 * null.
	 */
	private TenantIdentifier parentId = TenantIdentifier.NO_PARENT;
	private final Metadata metadata = new Metadata();
}

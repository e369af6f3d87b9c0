/*
 * An entity stored per tenant: its identifier, the identifier of the entity it belongs to (if any)
 * and its metadata.
 */
package oracle.dbtools.rt.home.tenants;

public interface TenantEntity {

	/** The metadata of a stored entity. */
	final class Metadata {
		public Metadata() {
		}

		/** Sets the version of the stored row. */
		public void version(Number version) {
			this.version = version;
		}

		@Override
		public String toString() {
			return "Metadata [version=" + version + "]";
		}

		private Number version;
	}

	TenantIdentifier id();

	void id(TenantIdentifier id);

	Metadata metadata();

	/**
	 * @return the identifier of the entity this one belongs to, or {@link TenantIdentifier#NO_PARENT}
	 */
	TenantIdentifier parentId();

	void parentId(TenantIdentifier parentId);
}

/*
 * Holds an immutable tenant ID and entity ID pair. Both parts are normalized through
 * NumericIdentifiers into BigInteger fields when the object is built. Ordering compares the tenant
 * ID first and then the entity ID, and equality is defined through that ordering. toString writes
 * the pair as "tenant|entity", and parseId splits that form back apart. isInternal flags
 * identifiers whose tenant ID equals the INTERNAL value.
 */
package oracle.dbtools.rt.home.tenants;

import java.math.BigInteger;

import oracle.dbtools.common.identifiers.NumericIdentifiers;

/**
 * Represents a pair of IDs that defines the tenant context an entity lives in.
 */
public class TenantIdentifier implements Comparable<TenantIdentifier>, MaybeInternalIdentifier {

	/**
	 * The no parent identifier.
	 */
	public static final TenantIdentifier NO_PARENT = null;

	protected TenantIdentifier() {
		this(NumericIdentifiers.identifier(-1), NumericIdentifiers.identifier(0));
	}

	/**
	 * @param id The identifier to copy.
	 */
	protected TenantIdentifier(TenantIdentifier id) {
		// Copies through the accessors, so a subclass that overrides tenantId() or entityId()
		// changes what gets copied.
		this(id.tenantId(), id.entityId());
	}

	/**
	 * @param tenantId
	 * @param entityId
	 */
	public TenantIdentifier(Number tenantId, Number entityId) {
		// Null parts are rejected before normalizing, so the fields are never null; compareTo and
		// equals rely on that.
		if(null == tenantId || null == entityId) {
			throw new NullPointerException();
		}

		this.tenantId = normalize(tenantId);
		this.entityId = normalize(entityId);
	}

	@Override
	public int compareTo(TenantIdentifier o) {
		// Example: 1|9 sorts before 2|1 because the tenant ID decides first, and 2|1 sorts before
		// 2|3 on the entity ID.
		int result = this.tenantId.compareTo(o.tenantId);

		if(0 == result) {
			result = this.entityId.compareTo(o.entityId);
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// An exact class match is required, so a subclass instance never equals a base instance
		// holding the same pair.
		if(getClass() != obj.getClass()) {
			return false;
		}
		TenantIdentifier other = (TenantIdentifier) obj;
		return equals(other);
	}

	/**
	 * Returns TRUE if an identifier is equal to this identifier.
	 * 
	 * @param other The other identifier.
	 * @return TRUE if an identifier is equal to this identifier.
	 */
	public boolean equals(TenantIdentifier other) {
		// Delegates to compareTo, which reads other's fields directly, so this overload expects a
		// non-null argument.
		return 0 == compareTo(other);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two normalized values that compareTo uses, so identifiers that compare
		// equal also hash alike.
		result = prime * result + ((entityId == null) ? 0 : entityId.hashCode());
		result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
		return result;
	}

	@Override
	public boolean isInternal() {
		// Only the tenant half is checked against INTERNAL; the entity ID plays no part.
		return INTERNAL.equals(tenantId);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(tenantId);
		// parseId splits on this separator. For example, tenant 3 with entity 42 prints as 3|42.
		builder.append("|");
		builder.append(entityId);
		return builder.toString();
	}

	protected Number entityId() {
		return entityId;
	}

	protected Number tenantId() {
		return tenantId;
	}

	/**
	 * Returns the {@link TenantIdentifier ID} that identifies a new concrete
	 * entity ID.
	 * 
	 * @param tenantId The {@link Number tenant ID}.
	 * @param entityId The {@link Number entity ID}.
	 * @return The {@link TenantIdentifier ID} that identifies a new concrete
	 *   entity ID.
	 */
	protected static TenantIdentifier id(Number tenantId, Number entityId) {
		return new TenantIdentifier(tenantId, entityId);
	}

	/**
	 * Parses a string {@link TenantIdentifier ID}.
	 * 
	 * @param text The string {@link TenantIdentifier ID}.
	 * @return The text-parsed {@link TenantIdentifier ID}.
	 */
	public static TenantIdentifier parseId(String text) {
		// Expects the toString form: "3|42" gives tenant 3 and entity 42. Text without "|" yields
		// a single segment and fails on segments[1] with ArrayIndexOutOfBoundsException, and any
		// segments past the second are ignored.
		final String[] segments = text.split("\\|");
		final Number tenantId = valueOf(segments[0]);
		final Number entityId = valueOf(segments[1]);
		return id(tenantId, entityId);
	}

	/**
	 * Returns the tenant identifier for the tenant id and entity id.
	 * 
	 * @param id The tenant identifier.
	 * @return The tenant identifier for the tenant id and entity id.
	 */
	static TenantIdentifier id(TenantIdentifier id) {
		if(null == id) {
			throw new NullPointerException();
		}

		// Reads the fields directly and builds a new base-class instance, so a subclass argument
		// comes back as a plain TenantIdentifier.
		return id(id.tenantId, id.entityId);
	}

	private static Number valueOf(String text) {
		return NumericIdentifiers.valueOf(text);
	}

	private static BigInteger normalize(Number value) {
		return NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE.cast(NumericIdentifiers.identifier(value));
	}

	private final BigInteger entityId;
	private final BigInteger tenantId;
	private static final Number INTERNAL = NumericIdentifiers.identifier(10L);
}

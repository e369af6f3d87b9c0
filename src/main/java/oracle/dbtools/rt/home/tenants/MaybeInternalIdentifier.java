/*
 * An identifier that may denote a built-in entity, one that belongs to the internal tenant.
 */
package oracle.dbtools.rt.home.tenants;

public interface MaybeInternalIdentifier {

	/**
	 * @return TRUE if the identifier denotes a built-in entity
	 */
	boolean isInternal();
}

/*
 * Immutable, serializable principal pairing a session attribute name with its value; getName and
 * getAttributeName both return that same name.
 */
package oracle.dbtools.rt.session;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal representing a named session attribute and its serializable contents
 */
public class ServletSessionPrincipal implements Principal, Serializable {

	public ServletSessionPrincipal( String attributeName, Serializable value ) {
		this.attributeName = attributeName;
		this.value = value;
	}

	public String getAttributeName() {
		return attributeName;
	}
	
	@Override
	public String getName() {
		return attributeName;
	}
	
	public Serializable getValue() {
		return value;
	}

	private final String attributeName;
	private final Serializable value;
	
	/**
	 * A fixed value keeps serialized instances compatible between builds of this class.
	 */
	private static final long serialVersionUID = -4712321984464648204L;

}

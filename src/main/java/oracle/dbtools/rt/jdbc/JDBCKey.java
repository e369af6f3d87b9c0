/*
 * The bind type of key columns: entity and tenant ids, bound and read back as numbers. Never
 * instantiated; its class is what statements declare.
 */
package oracle.dbtools.rt.jdbc;

public abstract class JDBCKey extends Number {

	private JDBCKey() {
	}

	private static final long serialVersionUID = 1L;
}

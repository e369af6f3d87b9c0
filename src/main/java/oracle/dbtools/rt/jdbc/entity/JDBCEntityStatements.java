/*
 * The statements that read and write the entities of one table.
 */
package oracle.dbtools.rt.jdbc.entity;

import oracle.dbtools.common.stmt.Statement;

public interface JDBCEntityStatements {

	/** @return the statement that deletes the entity bound as :id */
	Statement delete();

	/** @return the query of every entity visible to the tenant */
	Statement entities();

	/** @return the query of the entity bound as :id */
	Statement entityById();

	/** @return the statement that inserts an entity */
	Statement insert();

	/** @return the statement that updates the entity bound as :id */
	Statement update();
}

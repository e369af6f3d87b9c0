/*
 * Turns a query result row into a tenant entity. Subclasses supply a fresh entity and copy their
 * own columns into it. The final apply then reads the two trailing columns, which hold the
 * identifier and the row version, so subclass columns must come before them.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

/**
 * Converts {@link ResultRow rows} to {@link TenantEntity} instances.
 */
public abstract class RowToEntity<T extends TenantEntity> implements Transform<ResultRow, T> {

	protected RowToEntity() {
	}

	@Override
	public final T apply(ResultRow row) {
		final T entity = entity();

		// the trailing columns carry the identifier and the row version
		final TenantIdentifier id = JDBCIdentifiers.valueOf(row, row.size() - 1, 1);

		// The id and version are set after the subclass has applied its columns, so they replace
		// anything the subclass wrote to those fields.
		apply(entity, row);

		// The version is read at index row.size(), so indexes here are 1-based. In a five-column
		// row the identifier is read from column 4 and the version from column 5.
		final Number rowVersionNumber = row.get(row.size(), NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE);

		entity.id(id);
		entity.metadata().version(rowVersionNumber);

		return entity;
	}

	/**
	 * Returns the {@link TenantEntity entity}.
	 * 
	 * @return The {@link TenantEntity entity}.
	 */
	protected abstract T entity();

	/**
	 * Apply the {@link ResultRow row} to the {@link TenantEntity entity}.
	 * 
	 * @param entity The {@link TenantEntity entity} to apply the {@link ResultRow
	 *   row} to.
	 * @param row The {@link ResultRow row} to apply to the entity.
	 */
	protected abstract void apply(T entity, ResultRow row);
}

/*
 * Converts between tenant-scoped identifiers and the numeric tenant id and entity id pairs used by
 * JDBC statements and result rows. The bind methods put the caller's tenant id, taken from the
 * principal, and optionally an entity id into a parameter map, and keyParameter declares the
 * matching statement parameters as JDBCKey. The valueOf variants read the pair back from columns
 * or rows, or take the tenant part from a principal or an existing identifier. Every pair is built
 * through id(Number, Number), so a missing part yields null rather than a partial identifier.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.Map;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.common.query.ColumnIterator;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.WebException;

/**
 * A collection of utilities for working with JDBC based tenant identifiers.
 */
public abstract class JDBCIdentifiers {
	
	public static final String ENTITY_ID_PARAM = "id";

	public static final String TENANT_ID_PARAM = "tenant_id";
	
	public static final String ID_COLUMN = "ID";
	
	private JDBCIdentifiers() {
	}
	
	/**
	 * Puts the principal's tenant id under "tenant_id", replacing any earlier value in the map.
	 */
	public static void bind(Map<String, Object> params, CompoundPrincipal principal) {
		Number tid = tenantId(principal);
		params.put(TENANT_ID_PARAM, tid);
	}
	
	public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id) {
		bind(params, principal, id, ENTITY_ID_PARAM);
	}
	
	/**
	 * The entity id goes in first and the tenant id second, so if entityIdColumn is "tenant_id"
	 * the tenant value is the one left in the map.
	 */
	public static void bind(Map<String, Object> params, CompoundPrincipal principal, TenantIdentifier id, String entityIdColumn) {
		if (id != null) {
			// if there is an ID, we need it too
			params.put(entityIdColumn, entityId(id));
		}
		bind(params, principal);
	}
	
	public static int compare(JDBCIdentifier jdbcIdentifier, TenantIdentifier o) {
		return jdbcIdentifier.compareTo(o);
	}
	
	/**
	 * Pairs the principal's tenant with the "ID" value returned as a generated key; the result is
	 * null if either number comes back null.
	 */
	public static TenantIdentifier generatedId(CompoundPrincipal principal, Map<String, Object> generatedColumns) {
		Number tid = tenantId(principal);
		Number id = PrimitiveTypes.valueOf(generatedColumns.get(ID_COLUMN), Number.class);
		return id(tid, id);
	}
	
	public static StatementBuilder keyParameter(StatementBuilder builder) {
		return keyParameter(builder, ENTITY_ID_PARAM, NO_OTHER_KEYS);
	}
	
	/**
	 * Declaration order is fixed: tenant_id first, then the entity id name when it is non-null,
	 * then each extra key in the order given, all typed as JDBCKey.
	 */
	public static StatementBuilder keyParameter(StatementBuilder builder, String entityIdName, String...otherKeyParameters) {
		builder.parameter(TENANT_ID_PARAM, JDBCKey.class);
		if (entityIdName != null) {
			builder.parameter(entityIdName, JDBCKey.class);
		}
		for (String keyParameter : otherKeyParameters) {
			builder.parameter(keyParameter, JDBCKey.class);
		}
		return builder;
	}
	
	public static TenantIdentifier parseId(String text) {
		return TenantIdentifier.parseId(text);
	}
	
	/**
	 * Declares only tenant_id, for statements scoped to a whole tenant rather than to one entity.
	 */
	public static StatementBuilder tenantKeyParameter(StatementBuilder builder) {
		return keyParameter(builder, null, NO_OTHER_KEYS);
	}
	
	public static TenantPrincipal tenantPrincipal(String tenantName, TenantIdentifier id) {
		return new JDBCTenantPrincipal(tenantName, JDBCIdentifier.tenantId(id));
	}
	
	/**
	 * Consumes two columns in order, tenant then entity: a row (7, 42) yields the identifier for
	 * tenant 7, entity 42.
	 */
	public static TenantIdentifier valueOf(ColumnIterator columns) {
		Number tenantId = columns.next(Number.class);
		Number entityId = columns.next(Number.class);
		return id(tenantId, entityId);
	}
	
	/**
	 * Consumes a single column; the tenant part comes from the principal, not the row.
	 */
	public static TenantIdentifier valueOf(ColumnIterator columns, CompoundPrincipal principal) {
		Number tenantId = tenantId(principal);
		Number entityId = columns.next(Number.class);
		return id(tenantId, entityId);
	}
	
	public static TenantIdentifier valueOf(ColumnIterator columns, TenantIdentifier id) {
		Number tenantId = id(id);
		Number entityId = columns.next(Number.class);
		return id(tenantId, entityId);
	}
	
	/**
	 * Reads adjacent columns: offset 3 takes the tenant from column 3 and the entity from column
	 * 4.
	 */
	public static TenantIdentifier valueOf(ResultRow row, int offset) {
		return valueOf(row, offset, offset+1);
	}
	
	public static TenantIdentifier valueOf(ResultRow row, int tenantIdOffset, int entityIdOffset) {
		Number tenantId = row.get(tenantIdOffset, Number.class);
		Number entityId = row.get(entityIdOffset, Number.class);
		return id(tenantId, entityId);
	}
	
	public static TenantIdentifier valueOf(ResultRow row, String tenantIdColumn, String entityIdColumn) {
		Number tenantId = row.get(tenantIdColumn, Number.class);
		Number entityId = row.get(entityIdColumn, Number.class);
		return id(tenantId, entityId);
	}
	
	/**
	 * A write needs an exact tenant match; a read is also allowed when
	 * TenantIdentifiers.isInternal accepts the identifier. A mismatch throws not found, so another
	 * tenant's id gives the same answer as one that does not exist.
	 */
	public static void verify(CompoundPrincipal principal, TenantIdentifier id, boolean write) {
		Number tid = tenantId(principal);
		Number tenantId = id(id);
		if (write) {
			if (!tid.equals(tenantId)) {
				throw WebException.notFound();
			}
		} else {
			if (!tid.equals(tenantId) && !TenantIdentifiers.isInternal(id)) {
				throw WebException.notFound();
			}
		}
	}
	
	public static Number entityId(TenantIdentifier id) {
		return JDBCIdentifier.entityId(id);
	}
	
	/**
	 * Returns null when either part is null, which every valueOf and generatedId passes on to its
	 * caller.
	 */
	static TenantIdentifier id(Number tenantId, Number id) {
		if (tenantId == null || id == null) {
			return null;
		}
		return JDBCIdentifier.id(tenantId, id);
	}
	
	public static Number id(TenantIdentifier id) {
		return JDBCIdentifier.tenantId(id);
	}
	
	static Number parseNumber(String text) {
		return NumericIdentifiers.valueOf(text);
	}
	
	private static Number tenantId(CompoundPrincipal principal) {
		TenantPrincipal tenant = TenantPrincipal.tenant(principal);
		return TenantPrincipal.id(tenant);
	}
	
	/**
	 * Shared empty varargs array for callers that have no extra key parameters.
	 */
	private static final String[] NO_OTHER_KEYS = new String[0];
	
}

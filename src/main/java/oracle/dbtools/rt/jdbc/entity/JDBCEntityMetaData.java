/*
 * Describes the tables tenant entities are stored in, for JDBCEntityStatementBuilder: each table's
 * name, alias, columns and their bind types, natural key and access rule. Every such table has the
 * generated key column "id" and the tenant column "security_group_id".
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.identifiers.NumericIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;

public final class JDBCEntityMetaData {

	private JDBCEntityMetaData() {
	}

	/**
	 * A column and the Java type its values are bound as.
	 */
	public static final class Column {
		Column(Class<?> type) {
			this.type = type;
		}

		public Class<?> type() {
			return type;
		}

		private final Class<?> type;
	}

	/**
	 * Columns selected from a table through its alias.
	 */
	public static final class TableProjection {
		TableProjection(String label, List<String> columns) {
			this.label = label;
			this.columns = columns;
		}

		public String label() {
			return label;
		}

		public Iterable<String> columns() {
			return columns;
		}

		private final String label;
		private final List<String> columns;
	}

	/**
	 * The column that orders a table's entities naturally (such as a name).
	 */
	public static final class NaturalKey {
		NaturalKey(String column) {
			this.column = column;
		}

		public String column() {
			return column;
		}

		private final String column;
	}

	/**
	 * A table of tenant entities.
	 */
	public static final class Table {
		private Table(Builder b) {
			this.name = b.name;
			this.label = b.label;
			this.columns = Collections.unmodifiableMap(new LinkedHashMap<>(b.columns));
			this.naturalKey = b.naturalKey == null ? null : new NaturalKey(b.naturalKey);
			this.access = b.access;
		}

		/**
		 * @return a builder of the table of that name, selected through the alias
		 */
		public static Builder table(String name, String label) {
			return new Builder(name, label);
		}

		public String name() {
			return name;
		}

		public String label() {
			return label;
		}

		/**
		 * @return the names of the columns, in the order they were added
		 */
		public Iterable<String> columnNames() {
			return columns.keySet();
		}

		/**
		 * @return the column of that name, or null if the table has none
		 */
		public Column column(String name) {
			return columns.get(name);
		}

		/**
		 * @return every column, in order, selected through the table's alias
		 */
		public TableProjection all() {
			return new TableProjection(label, new ArrayList<>(columns.keySet()));
		}

		/**
		 * @return the natural key, or null if the table has none
		 */
		public NaturalKey naturalKey() {
			return naturalKey;
		}

		public TenantEntityAccess access() {
			return access;
		}

		private final String name;
		private final String label;
		private final Map<String, Column> columns;
		private final NaturalKey naturalKey;
		private final TenantEntityAccess access;
	}

	/**
	 * Builds a {@link Table}. The access rule defaults to {@link TenantEntityAccess#TENANT}.
	 */
	public static final class Builder {
		private Builder(String name, String label) {
			this.name = name;
			this.label = label;
		}

		public Builder column(String name, Class<?> type) {
			columns.put(name, new Column(type));
			return this;
		}

		public Builder naturalKey(String column) {
			this.naturalKey = column;
			return this;
		}

		public Builder access(TenantEntityAccess access) {
			this.access = access;
			return this;
		}

		public Table build() {
			return new Table(this);
		}

		private final String name;
		private final String label;
		private final Map<String, Column> columns = new LinkedHashMap<>();
		private String naturalKey;
		private TenantEntityAccess access = TenantEntityAccess.TENANT;
	}

	/**
	 * @return the columns an insert sets: all but the generated key
	 */
	public static Iterable<String> allInsertColumns(Iterable<String> columnNames) {
		return except(columnNames, ID);
	}

	/**
	 * @return the columns an update sets: all but the key, the tenant and the creation columns
	 */
	public static Iterable<String> allUpdateColumns(Iterable<String> columnNames) {
		return except(columnNames, ID, TENANT, "created_by", "created_on");
	}

	/**
	 * @return the id of the internal tenant, whose entities every tenant may read
	 */
	public static Number internalTenantId() {
		return INTERNAL_TENANT_ID;
	}

	private static Iterable<String> except(Iterable<String> columnNames, String... excluded) {
		List<String> names = new ArrayList<>();
		List<String> skip = Arrays.asList(excluded);
		for (String name : columnNames) {
			if (!skip.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	private static final String ID = "id";
	private static final String TENANT = "security_group_id";
	private static final Number INTERNAL_TENANT_ID = NumericIdentifiers.identifier(10);
}

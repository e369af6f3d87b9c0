package oracle.dbtools.rt.jdbc.entity;

import static oracle.dbtools.common.identifiers.NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE;
import static oracle.dbtools.common.util.Iterables.iterable;
import static oracle.dbtools.common.util.Iterables.join;
import static oracle.dbtools.common.util.Iterables.transform;
import static oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.allInsertColumns;
import static oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.allUpdateColumns;
import static oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.internalTenantId;

import java.util.Iterator;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.tenants.TenantEntityAccess;
import oracle.dbtools.rt.jdbc.JDBCKey;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.Column;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.Table;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.TableProjection;

/**
 * Builds {@link Statement}s against database tables using metadata from
 * {@link JDBCEntityMetaData}.
 * <p>
 * To use the builder, obtain one from {@link #query()} or {@link #call()},
 * invoke clause methods, for example {@link #selectFrom(Table)}, and finally
 * invoke {@link #build()} to obtain the result.
 * 
 */
public class JDBCEntityStatementBuilder
{
	private final StatementBuilder stmt;

	/** Whether a projection has been written, so that a later call appends after a comma */
	private boolean projected;

	private JDBCEntityStatementBuilder(StatementBuilder stmt)
	{
		this.stmt = stmt;
	}

	/**
	 * Creates the statement instance.
	 * 
	 * @return the statement
	 */
	public Statement build()
	{
		return stmt.build();
	}

	/**
	 * Creates a default ordering for the given table.
	 * <p>
	 * If no natural key has been defined for the table, then the id column is
	 * used for ordering the result in descending order.
	 * 
	 * @param t a table
	 */
	public JDBCEntityStatementBuilder defaultOrdering(Table t)
	{
		if (t.naturalKey() == null) {
			return orderByIdDesc(t);
		}

		return orderByNaturalKey(t);
	}

	/**
	 * Creates a delete statement.
	 * 
	 * @param t the table to delete entities from
	 * @return a statement that when executed deletes entities
	 */
	public Statement delete(Table t)
	{
		delete().from(t).whereIdEquals(t);
		return build();
	}

	/**
	 * Creates a query to return all entities from the specified table.
	 * 
	 * @param t the table to select entities from
	 * @return a query statement that when executed returns entities
	 */
	public Statement entities(Table t)
	{
		selectFrom(t);
		where(t);
		defaultOrdering(t);
		return build();
	}

	/**
	 * Creates a query to return the single identified entity.
	 * 
	 * @param t the table to select an entity from
	 * @return a query statement that when executed returns an entity
	 */
	public Statement entity(Table t)
	{
		selectFrom(t).whereIdEquals(t);
		return build();
	}

	/**
	 * Appends a from clause to the statement we are building.
	 * 
	 * @param tables the from tables
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder from(Table... tables)
	{
		stmt.append(" from ");
		stmt.append(Iterables.join(
				Iterables.transform(Iterables.iterable(tables), LABELLED_TABLE),
				", "));
		return this;
	}

	/**
	 * Creates an insert statement for the insertable columns of the table.
	 * 
	 * @param t a table
	 * @return a statement that when executed inserts entities
	 */
	public Statement insert(Table t)
	{
		Iterable<String>      columns = allInsertColumns(t.columnNames());

		stmt.append("insert into ");
		stmt.append(t.name());
		stmt.append(" (");
		stmt.append(join(columns, ", "));
		stmt.append(") values (");
		stmt.append(join(transform(columns, AS_BIND), ", "));
		stmt.append(")");
		for (String name: columns) {
			// security_group_id is bound as tenant_id
			Column c = t.column(name);
			if ("security_group_id".equals(name)) {
				name = "tenant_id";
			}
			stmt.parameter(name, c.type(), ParameterAccess.IN);
		}
		return build();
	}

	/**
	 * Appends an order by clause.
	 *
	 * <p>Names ending with <tt>&lt;</tt> will be put in descending order, for
	 * example <tt>orderBy(t, "realName", "id&lt;")</tt> will be ordered as 
	 * <code>order by t.realName, t.id desc</code>.</p>
	 * 
	 * @param t a table
	 * @param columns the order by columns
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder orderBy(Table t, String... columns)
	{
		stmt.append(" order by ");
		for (int i = 0; i < columns.length; i++) {
			boolean descending = false;
			String  column     = columns[i];
			if (column.endsWith("<")) {
				column     = column.substring(0, column.length() - 1);
				descending = true;
			}

			stmt.append(t.label());
			stmt.append(".");
			stmt.append(column);
			if (descending) stmt.append(" desc");

			if (i < columns.length - 1) {
				stmt.append(", ");
			}
		}

		return this;
	}

	/**
	 * Appends an order by clause and orders all entities by their internal
	 * identifiers in descending order.
	 * 
	 * @param t the table
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder orderByIdDesc(Table t)
	{
		return orderBy(t, "id<");
	}

	/**
	 * Appends an order by clause and orders all entities by their natural key.
	 * If no natural key has been defined for the entity, an exception is thrown.
	 * 
	 * @param t the table
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder orderByNaturalKey(Table t)
	{
		return orderBy(t, t.naturalKey().column());
	}

	/**
	 * Appends the given projections to the ones added by previous calls.
	 * 
	 * @param projections the projections to use
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder project(TableProjection... projections)
	{
		if (projected && projections.length > 0) {
			stmt.append(", ");
		}
		projected |= projections.length > 0;
		for (int i = 0; i < projections.length; i++) {
			project(stmt, projections[i]);
			if (i < projections.length - 1) {
				stmt.append(", ");
			}
		}
		return this;
	}

	/**
	 * Starts a select clause.
	 *
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder select()
	{
		stmt.append("select ");
		return this;
	}

	/**
	 * Creates a select of all entities from the specified table.
	 * <p>
	 * This is equivalent to
	 * <code>select().project(t.all()).from(t)</code>.
	 * 
	 * @param t the table
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder selectFrom(Table t)
	{
		return select()
				.project(t.all())
				.from(t);
	}

	@Override
	public String toString()
	{
		return stmt.toString();
	}

	/**
	 * Creates an update statement for the entity with the special identifier
	 * <code>id</code>.
	 * 
	 * @param t the table
	 * @return a statement that when executed updates entities
	 */
	public Statement update(Table t)
	{
		Iterable<String> columns = allUpdateColumns(t.columnNames());
		LabelledUpdateColumn transform = new LabelledUpdateColumn(t.label());
		stmt.append("update ");
		stmt.append(LABELLED_TABLE.apply(t));
		stmt.append(" set ");
		stmt.append(join(transform(columns, transform), ", "));
		whereIdEquals(t);
		for (String name: columns) {
			Column c = t.column(name);
			stmt.parameter(name, c.type(), ParameterAccess.IN);
		}
		return build();
	}

	/**
	 * Creates a {@code where} clause with the specified conditions.
	 * <p>
	 * This method enforces access to the entity value set based on the given
	 * access mode. This means that the entity {@link Table#access() access} for the
	 * specified table is <strong>ignored</strong>.
	 * <p>
	 * It is the caller's responsibility to make sure that all entities accessed
	 * by this method are not accessible in a different tenant context.
	 * 
	 * @param t
	 *            the table to apply the conditions to
	 * @param access
	 *            the access mode to enforce
	 * @param conditions
	 *            additional conditions to use
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder where(Table t, TenantEntityAccess access, Condition... conditions)
	{
		stmt.append(" where ");

		boolean isRead = Statement.Type.QUERY == stmt.type();
		Condition whereClause = tenantEquals(t);
		if (TenantEntityAccess.CREATOR == access) {
			whereClause = tenantAndCreator(t);
		} else if (isRead && TenantEntityAccess.READ_INTERNAL == access) {
			whereClause = tenantOrInternalEquals(t);
		}

		whereClause.visit(stmt);
		if (conditions.length > 0) Operator.AND.visit(stmt);
		if (conditions.length > 1) stmt.append("(");
		for (int i = 0; i < conditions.length; i++) {
			Condition condition = conditions[i];
			condition.visit(stmt);
			if (i < conditions.length - 1) stmt.append(" and ");
		}
		if (conditions.length > 1) stmt.append(")");
		return this;
	}

	/**
	 * Creates a {@code where} clause with the specified conditions. If any
	 * entity in the selected table is only visible to its
	 * creator we create a filter using the creator
	 * to make those entities effectively private.
	 *
	 * @param t the table to apply the conditions to
	 * @param conditions additional conditions to use
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder where(Table t, Condition... conditions)
	{
		return where(t, t.access(), conditions);
	}

	/**
	 * Creates a {@code where} clause that adds a filter on the special identifier
	 * column.
	 * <p>
	 * This is equivalent to
	 * <code>where(t, eq(column(t, "id"), parameter("id", JDBCKey.class, IN)))</code>.
	 * 
	 * @param t the table
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder whereIdEquals(Table t)
	{
		where(t,	eq(column(t, "id"), parameter("id", JDBCKey.class, ParameterAccess.IN)));
		return this;
	}

	/*
	 * Statement-only DSL methods
	 */

	/**
	 * Starts a delete statement.
	 * 
	 * @return this builder with this part added
	 */
	public JDBCEntityStatementBuilder delete()
	{
		stmt.append("delete");
		return this;
	}

	/*
	 * Local helpers
	 */

	private void project(StatementBuilder stmt, TableProjection projection)
	{
		String label = projection.label();
		stmt.append(
				join(transform(projection.columns(),
						new LabelColumn(label)), ", "));
	}

	private static final class LabelColumn implements Transform<String, String>
	{
		private final String label;

		private LabelColumn(String label)
		{
			this.label = label;
		}

		@Override
		public String apply(String x)
		{
			StringBuilder b = new StringBuilder();
			b.append(label);
			b.append('.');
			b.append(x);
			return b.toString();
		}
	}

	private static final class LabelledUpdateColumn implements Transform<String, String>
	{
		private final String label;

		private LabelledUpdateColumn(String label)
		{
			this.label = label;
		}

		@Override
		public String apply(String x)
		{
			StringBuilder b = new StringBuilder();
			b.append(label);
			b.append('.');
			b.append(x);
			b.append(" = :");
			b.append(x);
			return b.toString();
		}
	}

	/*
	 * Local expression classes supporting visit pattern
	 */

	private interface StatementVisitor
	{
		public void visit(StatementBuilder stmt);
	}

	public interface Condition extends StatementVisitor
	{
		;
	}

	public interface Expression extends StatementVisitor
	{
		;
	}

	protected static class LogicalCondition implements Condition
	{
		private final Iterable<Condition> conditions;
		private final Operator            operator;

		protected LogicalCondition(Operator operator, Condition... conditions)
		{
			this.conditions = iterable(conditions);
			this.operator   = operator;
		}

		@Override
		public String toString()
		{
			StringBuilder      builder = new StringBuilder();
			Iterator<Condition> values  = conditions.iterator();
			while (values.hasNext()) {
				Condition  value = values.next();
				builder.append(value);
				if (values.hasNext()) {
					builder.append(operator.text);
				}
			}
			return builder.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			Iterator<Condition> values  = conditions.iterator();
			while (values.hasNext()) {
				Condition  value = values.next();
				value.visit(stmt);
				if (values.hasNext()) {
					operator.visit(stmt);
				}
			}
		}
	}

	public enum Operator implements StatementVisitor
	{
		AND(" and "),
		EQ(" = "),
		IN(" in ");

		private final String text;

		private Operator(String text)
		{
			this.text = text;
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			stmt.append(text);
		}
	}

	public static class AndCondition extends LogicalCondition
	{
		public AndCondition(Condition...conditions)
		{
			super(Operator.AND, conditions);
		}
	}

	public static class ColumnExpression implements Expression
	{
		private final String column;

		private final Table  table;

		private ColumnExpression(Table t, String column)
		{
			this.table  = t;
			this.column = column;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(table.label());
			sb.append(".");
			sb.append(column);
			return sb.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			stmt.append(table.label());
			stmt.append(".");
			stmt.append(column);
		}
	}

	public static class Expressions implements Expression
	{
		private final Iterable<Expression> values;

		private Expressions(Expression... values)
		{
			this.values = iterable(values);
		}

		@Override
		public String toString()
		{
			StringBuilder       builder = new StringBuilder();
			builder.append("(");
			Iterator<Expression> values  = this.values.iterator();
			while (values.hasNext()) {
				Expression   value = values.next();
				builder.append(value);
				if (values.hasNext()) {
					builder.append(",");
				}
			}
			builder.append(")");
			return builder.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			stmt.append("(");
			Iterator<Expression> values  = this.values.iterator();
			while (values.hasNext()) {
				Expression   value   = values.next();
				value.visit(stmt);
				if (values.hasNext()) {
					stmt.append(",");
				}
			}
			stmt.append(")");
		}
	}

	public static class LiteralExpression implements Expression
	{
		private final Object value;

		private LiteralExpression(Object value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			if (value == null) {
				builder.append("null");
				return builder.toString();
			}
			boolean isText  = (value instanceof CharSequence);
			String  text    = value.toString();
			if (isText) {
				builder.append("'");
			}
			builder.append(text);
			if (isText) {
				builder.append("'");
			}
			return builder.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			if (value == null) {
				stmt.append("null");
				return;
			}
			boolean isText  = (value instanceof CharSequence);
			String  text    = value.toString();
			if (isText) {
				stmt.append("'");
			}
			stmt.append(text);
			if (isText) {
				stmt.append("'");
			}
		}
	}

	public static class BinaryCondition implements Condition
	{
		private final Expression left;

		private final Operator   operator;

		private final Expression   right;

		BinaryCondition(Operator operator, Expression left, Expression right)
		{
			this.operator = operator;
			this.left  = left;
			this.right = right;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(left);
			builder.append(operator.text);
			builder.append(right);
			return builder.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			left.visit(stmt);
			operator.visit(stmt);
			right.visit(stmt);
		}

		Expression left()
		{
			return left;
		}

		Operator operator()
		{
			return operator;
		}

		Expression   right()
		{
			return right;
		}
	}
	public static class ParameterExpression implements Expression
	{
		private final ParameterAccess   access;
		private final String      name;
		private final Class<?>    type;

		private ParameterExpression(String name, Class<?> type, ParameterAccess access)
		{
			this.name   = name;
			this.type   = type;
			this.access = access;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(":");
			builder.append(name);
			return builder.toString();
		}

		@Override
		public void visit(StatementBuilder stmt)
		{
			stmt.parameter(name, type, access);
			stmt.append(":");
			stmt.append(name);
		}
	}

	public static Condition and(Condition...conditions)
	{
		return new AndCondition(conditions);
	}

	/**
	 * Creates a builder to build an {@link Statement.Type#CALL callable
	 * statement}.
	 *
	 * @return a new builder
	 */
	public static JDBCEntityStatementBuilder call()
	{
		return new JDBCEntityStatementBuilder(StatementBuilder.call());
	}

	public static ColumnExpression column(final Table t, String column)
	{
		return new ColumnExpression(t, column);
	}

	public static Condition eq(Expression left, Expression right)
	{
		return new BinaryCondition(Operator.EQ, left, right);
	}

	public static Condition in(Expression left, Expression... expressions)
	{
		return new BinaryCondition(Operator.IN,
				left,
				new Expressions(expressions));
	}

	public static ParameterExpression parameter(String column, Class<?> type, ParameterAccess access)
	{
		return new ParameterExpression(column, type, access);
	}

	/**
	 * Creates a builder to build a {@link Statement.Type#QUERY query
	 * statement}.
	 *
	 * @return a new builder
	 */
	public static JDBCEntityStatementBuilder query()
	{
		return new JDBCEntityStatementBuilder(StatementBuilder.query());
	}

	public static Condition tenantOrInternalEquals(Table t)
	{
		return in(column(t, "security_group_id"),
				literal(internalTenantId()),
				parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN));
	}

	private static Condition creatorEquals(Table t)
	{
		return eq(column(t, "created_by"),
				parameter("created_by", String.class, ParameterAccess.IN));
	}

	private static LiteralExpression literal(Object value)
	{
		return new LiteralExpression(value);
	}

	private static Condition tenantAndCreator(Table t)
	{
		return and(tenantEquals(t), creatorEquals(t));
	}

	private static Condition tenantEquals(Table t)
	{
		return eq(column(t, "security_group_id"),
				parameter("tenant_id", NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN));
	}

	private static Transform<String, String> AS_BIND
			= new Transform<String, String>() {

		@Override
		public String apply(String x)
		{
			StringBuilder b = new StringBuilder(x.length() + 1);
			b.append(':');
			if ("security_group_id".equals(x)) {
				// security_group_id is bound as tenant_id
				x = "tenant_id";
			}
			b.append(x);
			return b.toString();
		}

	};

	private static final Transform<Table, String> LABELLED_TABLE =
			new Transform<Table, String>() {
				@Override
				public String apply(Table x)
				{
					StringBuilder b = new StringBuilder(x.name());
					b.append(' ');
					b.append(x.label());
					return b.toString();
				}
			};

}

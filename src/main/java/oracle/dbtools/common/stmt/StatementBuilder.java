// Builds a Statement: statement text appended piece by piece, and the types of its bind parameters.
package oracle.dbtools.common.stmt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StatementBuilder {

    private StatementBuilder(Statement.Type type) {
        this.type = type;
    }

    /** @return a builder for a statement executed as a call (DML or a procedural block) */
    public static StatementBuilder call() {
        return new StatementBuilder(Statement.Type.CALL);
    }

    /** @return a builder for a query */
    public static StatementBuilder query() {
        return new StatementBuilder(Statement.Type.QUERY);
    }

    /**
     * @param sql the query text
     * @param stringParams binds declared as IN String parameters
     * @return the query statement
     */
    public static Statement query(String sql, String... stringParams) {
        StatementBuilder b = query().append(sql);
        for (String name : stringParams) {
            b.parameter(name);
        }
        return b.build();
    }

    public StatementBuilder append(CharSequence text) {
        this.text.append(text);
        return this;
    }

    /** Declares an IN String parameter. */
    public StatementBuilder parameter(String name) {
        return parameter(name, String.class);
    }

    /** Declares an IN parameter of the type. */
    public StatementBuilder parameter(String name, Class<?> type) {
        return parameter(name, type, ParameterAccess.IN);
    }

    /** Declares a parameter; a later declaration of the same name replaces an earlier one. */
    public StatementBuilder parameter(String name, Class<?> type, ParameterAccess access) {
        parameters.put(Statement.key(name), new Statement.Parameter(name, type, access));
        return this;
    }

    public Statement.Type type() {
        return type;
    }

    /** @return a statement of the text and parameters so far; the builder may go on being used */
    public Statement build() {
        return new Statement(text.toString(), new LinkedHashMap<>(parameters));
    }

    @Override
    public String toString() {
        return text.toString();
    }

    private final Statement.Type type;
    private final StringBuilder text = new StringBuilder();
    private final Map<String, Statement.Parameter> parameters = new LinkedHashMap<>();
}

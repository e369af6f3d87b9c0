// Identifies a database schema: its name, the numeric id of the workspace it belongs to, and the pool that reaches it.
package oracle.dbtools.common.identifiers;

public class SchemaIdentifier {

    public SchemaIdentifier(String schema, Number id, String poolIdentifier) {
        this.schema = schema;
        this.id = id;
        this.poolIdentifier = poolIdentifier;
    }

    public String schema() {
        return schema;
    }

    /** @return the id of the schema's workspace, or null if it has none */
    public Number id() {
        return id;
    }

    /** @return the identifier of the pool that connects to the schema */
    public String poolIdentifer() {
        return poolIdentifier;
    }

    @Override
    public String toString() {
        return "SchemaIdentifier [schema=" + schema() + ", id=" + id() + ", pool=" + poolIdentifier + "]";
    }

    private final String schema;
    private final Number id;
    private final String poolIdentifier;
}

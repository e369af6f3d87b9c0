// One event of a JSON text read by a pull parser: a structural mark, a property name or a value.
package oracle.dbtools.plugin.api.json;

public interface JSONToken {

    enum Type {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, NULL_VALUE, BOOLEAN_VALUE, NUMERIC_VALUE,
        STRING_VALUE
    }

    Type type();

    /**
     * @return the name of a PROPERTY_NAME token, else null
     */
    String propertyName();

    /**
     * @return the value of a BOOLEAN_VALUE token, else null
     */
    Boolean booleanValue();

    /**
     * @return the value of a NUMERIC_VALUE token, else null
     */
    Number numberValue();

    /**
     * @return the value of a STRING_VALUE token, the text of a NUMERIC_VALUE or BOOLEAN_VALUE token, else null
     */
    String stringValue();
}

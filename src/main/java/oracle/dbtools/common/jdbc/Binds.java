// Binds named values to the JDBC markers of a statement, and reads OUT values back by name.
package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;

final class Binds {

    private Binds() {
    }

    /** @return true if the statement has OUT parameters (and must be prepared as a call) */
    static boolean hasOutParameters(Statement stmt) {
        // One OUT parameter is enough, because bind casts the statement to CallableStatement for
        // each OUT marker.
        for (Statement.Parameter p : stmt.parameters()) {
            if (p.access() == ParameterAccess.OUT) {
                return true;
            }
        }
        return false;
    }

    /** Sets every marker from the value of its name (null when the map lacks it), registering OUT markers. */
    static void bind(PreparedStatement ps, Statement stmt, Map<String, ?> values) throws SQLException {
        // positions gives one parameter name for each JDBC marker, in order, and a name may
        // repeat; the marker at list index i binds at JDBC index i + 1.
        List<String> positions = stmt.positions();
        for (int i = 0; i < positions.size(); i++) {
            Statement.Parameter p = stmt.parameter(positions.get(i));
            // OUT markers are registered with their SQL type and given no value; this cast fails
            // if the statement was not prepared as a call.
            if (p.access() == ParameterAccess.OUT) {
                ((CallableStatement) ps).registerOutParameter(i + 1, sqlType(p.type()));
            } else {
                set(ps, i + 1, value(values, p.name()), p.type());
            }
        }
    }

    /** @return the OUT values by name, converted to their declared types */
    static Map<String, Object> outValues(CallableStatement cs, Statement stmt) throws SQLException {
        Map<String, Object> out = new HashMap<>();
        List<String> positions = stmt.positions();
        for (int i = 0; i < positions.size(); i++) {
            Statement.Parameter p = stmt.parameter(positions.get(i));
            // When an OUT name sits at several markers, only the value at its first marker is
            // read.
            if (p.access() == ParameterAccess.OUT && !out.containsKey(p.name())) {
                Object value;
                if (p.type() == Reader.class) {
                    value = cs.getCharacterStream(i + 1);
                } else if (p.type() == InputStream.class) {
                    java.sql.Blob blob = cs.getBlob(i + 1);
                    // A BLOB OUT value comes back as a stream over the Blob, and SQL NULL gives
                    // null.
                    value = blob == null ? null : blob.getBinaryStream();
                } else {
                    value = cs.getObject(i + 1);
                    // Every Number-typed parameter is converted with Number.class as the target,
                    // not with its declared subclass.
                    value = Number.class.isAssignableFrom(p.type()) ? ResultRows.convert(value, Number.class)
                            : ResultRows.convert(value, p.type());
                }
                out.put(p.name(), value);
            }
        }
        return out;
    }

    /**
     * The exact name is tried first, then the first key that matches ignoring case, in map order;
     * a key that is present but mapped to null still wins and binds null.
     */
    private static Object value(Map<String, ?> values, String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static void set(PreparedStatement ps, int index, Object value, Class<?> type) throws SQLException {
        if (value == null) {
            // A null is bound as SQL NULL, with its type taken from the parameter's declared Java
            // type through sqlType.
            ps.setNull(index, sqlType(type));
        } else if (value instanceof BigInteger) {
            // A BigInteger goes through BigDecimal, so 12345 binds as BigDecimal 12345.
            ps.setBigDecimal(index, new BigDecimal((BigInteger) value));
        } else if (value instanceof String && Number.class.isAssignableFrom(type)) {
            // Text for a numeric parameter is trimmed first, so " 42 " binds as 42; text that is
            // not a number throws NumberFormatException.
            ps.setBigDecimal(index, new BigDecimal(((String) value).trim()));
        } else if (value instanceof Enum) {
            // Enums bind by constant name.
            ps.setString(index, ((Enum<?>) value).name());
        } else if (value instanceof Character) {
            ps.setString(index, value.toString());
        } else if (value instanceof InputStream) {
            ps.setBinaryStream(index, (InputStream) value);
        } else if (value instanceof Reader) {
            ps.setCharacterStream(index, (Reader) value);
        } else if (value instanceof String[]) {
            // A String array becomes a SQL array of VARCHAR created on the statement's own
            // connection.
            ps.setArray(index, ps.getConnection().createArrayOf("VARCHAR", (String[]) value));
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof Timestamp)) {
            // A plain java.util.Date becomes a Timestamp with the same milliseconds, while its
            // java.sql subclasses fall through to setObject unchanged.
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else {
            ps.setObject(index, value);
        }
    }

    /**
     * The order of the tests matters: Integer, Short, Byte and Long are checked before the general
     * Number test, so Long maps to BIGINT while BigInteger, BigDecimal and Double map to NUMERIC;
     * any type left unmatched, String included, maps to VARCHAR.
     */
    static int sqlType(Class<?> type) {
        if (type == Integer.class || type == Short.class || type == Byte.class) {
            return Types.INTEGER;
        }
        if (type == Long.class) {
            return Types.BIGINT;
        }
        if (Number.class.isAssignableFrom(type)) {
            return Types.NUMERIC;
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        if (type == Boolean.class) {
            return Types.BOOLEAN;
        }
        if (type == InputStream.class) {
            return Types.BLOB;
        }
        if (type == Reader.class) {
            return Types.CLOB;
        }
        if (type.isArray()) {
            return Types.ARRAY;
        }
        return Types.VARCHAR;
    }
}

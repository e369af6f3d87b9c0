// Stand-in for the vendor XML type (oracle.xdb.XMLType): XML held as a character large object.
package oracle.xdb;

import java.sql.Clob;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class XMLType {

    public XMLType(Clob value) {
        this.value = value;
    }

    public CLOB getClobVal() throws SQLException {
        return new CLOB(value);
    }

    public void close() throws SQLException {
        value.free();
    }

    private final Clob value;
}

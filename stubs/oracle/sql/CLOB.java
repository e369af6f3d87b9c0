// Stand-in for the vendor driver's character large object (oracle.sql.CLOB): a Clob read through its character stream.
package oracle.sql;

import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

public class CLOB {

    public CLOB(Clob clob) {
        this.clob = clob;
    }

    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    private final Clob clob;
}

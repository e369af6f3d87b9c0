// Stand-in for the vendor driver's callable statement interface (oracle.jdbc.OracleCallableStatement); the code only casts to it.
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement {
}

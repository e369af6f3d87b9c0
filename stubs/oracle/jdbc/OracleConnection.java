// Stand-in for the vendor driver's connection interface (oracle.jdbc.OracleConnection); the code only casts to it.
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}

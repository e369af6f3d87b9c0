/*
 * Checks the statement layer from SQL text to JDBC: named binds turned into positional markers, a
 * callable statement that binds inputs and returns OUT parameters by name, and SQL errors mapped
 * to JDBCException kinds. The two database tests open an H2 in-memory database in Oracle mode and
 * close their JDBCTransaction in a finally block.
 */
package oracle.dbtools.common.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;

import org.junit.jupiter.api.Test;

class StatementLayerTest {

  @Test
  void namedBindsBecomeMarkersOutsideQuotesAndComments() {
    // Only :Name, :name and :v become ? markers; binds inside string literals, the quoted
    // identifier, both comment styles and the :: cast stay as text.
    Statement s = StatementBuilder.query("select ':a', \"B:c\", 'it''s :d', x::text, :Name /* :e */ -- :f\n"
        + "from t where n = :name and :v := 1", "name");
    assertEquals("select ':a', \"B:c\", 'it''s :d', x::text, ? /* :e */ -- :f\nfrom t where n = ? and ? := 1",
        s.jdbcText());
    // positions keeps each occurrence's own spelling, while lookup by NAME finds the listed
    // parameter name with type String; the unlisted v has type Object.
    assertEquals(Arrays.asList("Name", "name", "v"), s.positions());
    assertEquals(String.class, s.parameter("NAME").type());
    assertEquals(Object.class, s.parameter("v").type());
  }

  @Test
  void outParametersComeBackByName() throws Exception {
    JDBCTransaction txn = new JDBCTransaction("t", DriverManager.getConnection("jdbc:h2:mem:stmt;MODE=Oracle"));
    // x and X are one parameter, so binding X alone fills both places; result is declared OUT, and
    // the map from execute holds only it.
    Statement stmt = StatementBuilder.call().append("{:result = call concat(:x, '-', :X)}")
        .parameter("result", String.class, ParameterAccess.OUT).parameter("x").build();
    try (JDBCCall call = new JDBCCallProvider().call(txn, stmt)) {
      call.bind(Collections.singletonMap("X", "a"));
      assertEquals(Collections.singletonMap("result", "a-a"), call.execute());
    } finally {
      txn.close();
    }
  }

  @Test
  void errorsAreMappedToTheirKind() throws Exception {
    // SQLState 54000 maps to LIMIT_EXCEEDED, as does 72000 with vendor code 1000.
    assertEquals(JDBCException.Kind.LIMIT_EXCEEDED, JDBCException.wrap(new SQLException("x", "54000")).kind());
    assertEquals(JDBCException.Kind.LIMIT_EXCEEDED, JDBCException.wrap(new SQLException("x", "72000", 1000)).kind());
    JDBCTransaction txn = new JDBCTransaction("t", DriverManager.getConnection("jdbc:h2:mem:stmt;MODE=Oracle"));
    try {
      JDBCException e = assertThrows(JDBCException.class, () -> new JDBCCallProvider().query(txn,
          StatementBuilder.query("select * from no_such_table"), Map.of(), false));
      // An error from a missing table maps to OTHER.
      assertEquals(JDBCException.Kind.OTHER, e.kind());
    } finally {
      txn.close();
    }
    // An unknown pool name fails when the transaction is opened, with ConnectionPoolException
    // rather than JDBCException.
    assertThrows(ConnectionPoolException.class,
        () -> new JDBCCallProvider().transaction(new JDBCPrincipal("no_such_pool")));
  }
}

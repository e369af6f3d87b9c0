package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;

/**
 * Installs or upgrades the metadata schema, as {@link SchemaSetup#install} decided it in the
 * {@code installer} parameter of the {@code install.params} it hands on. It connects as the
 * administrator ({@code sys.user}, {@code sys.password}, {@code db.url}). An install creates the
 * metadata schema, the public user and the version table; an upgrade sets the recorded version to
 * {@code product.version}. Each step is logged, also to a file in {@code log.folder} when it is set.
 */
public class SchemaInstaller implements CommandProvider {

  @Override
  public void execute(Map<String, Object> values) throws Exception {
    @SuppressWarnings("unchecked")
    Map<String,String> installParams = (Map<String,String>) values.get("install.params");
    FileHandler logFile = null;
    Connection conn = null;
    try {
      String folder = installParams.get("log.folder");
      if (!NullOrEmpty.nullOrEmpty(folder)) {
        logFile = new FileHandler(new File(folder, "install_" + System.currentTimeMillis() + ".log").getPath());
        logFile.setFormatter(new SimpleFormatter());
        LOG.addHandler(logFile);
      }
      conn = DriverManager.getConnection(installParams.get("db.url"), installParams.get("sys.user"),
          SchemaSetup.getPassword(installParams.get("sys.password")));
      String schema = installParams.get("schema.name");
      String publicUser = installParams.get("user.name.public");
      String version = installParams.get("product.version");
      if ("install".equals(installParams.get("installer"))) {
        LOG.info(SetupMessages.format("INSTALL_CREATE_USER", schema));
        call(conn, CREATE_USER_SQL, schema, installParams.get("schema.tablespace.default"),
            installParams.get("schema.tablespace.temp"), null);
        LOG.info(SetupMessages.format("INSTALL_CREATE_USER", publicUser));
        call(conn, CREATE_USER_SQL, publicUser, installParams.get("user.tablespace.default"),
            installParams.get("user.tablespace.temp"), SchemaSetup.getPassword(installParams.get("user.public.password")));
        LOG.info(SetupMessages.format("INSTALL_VERSION", schema, version));
        call(conn, CREATE_VERSION_SQL, schema, publicUser, version);
      } else {
        LOG.info(SetupMessages.format("UPGRADE_VERSION", schema, version));
        call(conn, UPGRADE_VERSION_SQL, schema, version);
      }
    } finally {
      Closeables.close(conn);
      if (logFile != null) {
        LOG.removeHandler(logFile);
        logFile.close();
      }
    }
  }

  /** Runs the block with the values bound in their order. */
  private static void call(Connection conn, String sql, String... binds) throws Exception {
    CallableStatement callStmt = null;
    try {
      callStmt = conn.prepareCall(sql);
      for (int i = 0; i < binds.length; i++) {
        callStmt.setString(i + 1, binds[i]);
      }
      callStmt.execute();
    } finally {
      Closeables.close(callStmt);
    }
  }

  private static final Logger LOG = Logger.getLogger(SchemaInstaller.class.getName());

  // a user with its tablespaces; with a password it may sign on, without one it is a schema only
  private static final String CREATE_USER_SQL = "declare\n" +
          "l_user    varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:user_name));\n" +
          "l_default varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:tbs_default));\n" +
          "l_temp    varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:tbs_temp));\n" +
          "l_password varchar2(130) := :password;\n" +
          "l_auth    varchar2(200) := ' no authentication';\n" +
          "begin\n" +
          "  if l_password is not null then\n" +
          "    if instr(l_password, '\"') > 0 then\n" +
          "      raise_application_error(-20001, 'A password must not hold a double quote');\n" +
          "    end if;\n" +
          "    l_auth := ' identified by \"' || l_password || '\"';\n" +
          "  end if;\n" +
          "  execute immediate 'create user ' || l_user || l_auth || ' default tablespace ' || l_default ||\n" +
          "    ' temporary tablespace ' || l_temp || ' quota unlimited on ' || l_default;\n" +
          "  if l_password is not null then\n" +
          "    execute immediate 'grant create session to ' || l_user;\n" +
          "  end if;\n" +
          "end;\n";

  // the version table that SchemaSetup's version probe reads, readable by the public user
  private static final String CREATE_VERSION_SQL = "declare\n" +
          "l_schema varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:schema_name));\n" +
          "l_user   varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:user_name));\n" +
          "begin\n" +
          "  execute immediate 'create table ' || l_schema || '.ords_version (version varchar2(25))';\n" +
          "  execute immediate 'insert into ' || l_schema || '.ords_version (version) values (:1)' using :version;\n" +
          "  execute immediate 'grant select on ' || l_schema || '.ords_version to ' || l_user;\n" +
          "end;\n";

  private static final String UPGRADE_VERSION_SQL = "declare\n" +
          "l_schema varchar2(130) := sys.dbms_assert.enquote_name(sys.dbms_assert.simple_sql_name(:schema_name));\n" +
          "begin\n" +
          "  execute immediate 'update ' || l_schema || '.ords_version set version = :1' using :version;\n" +
          "end;\n";
}

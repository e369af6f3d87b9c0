/*
 * Works out how the ORDS metadata schema should be installed and records every decision in one
 * shared, mutable installParams map. schemaParams runs first. It connects as the public user,
 * falls back to a SYSDBA login (typed credentials or OS authentication) when that login is
 * refused, and reads the schema version. From that version it sets "installer" to "install",
 * "upgrade", "none" or "skip". When no schema exists it also prompts for tablespaces. install must
 * run afterwards: it reads "installer" from the same map and, for install or upgrade, runs the
 * given command provider with the whole map.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Instances only exist inside schemaParams and carry the parameter map plus the simple/advanced
 * mode flag. The connection helpers are static and rebuild that flag from the map themselves.
 */
class SchemaSetup {
  /**
   * Fills installParams in place. It sets "installer" and, unless that is "skip", sets
   * "schema.version". For a missing schema it also sets the four tablespace keys.
   */
  static void schemaParams(Console console, File war, Map<String,String> installParams) throws Exception {
    new SchemaSetup(installParams).addSchemaParams(console, war);
  }

  /**Runs the install/upgrade command provider for the ORDS database objects when requested.
   * 
   * @throws Exception
   */
  static void install(Map<String, String> installParams, Class<?> provider, Factory factory) throws Exception {
    // Returns quietly when no parameters or no "installer" value exist, for example when
    // schemaParams never ran.
    if (NullOrEmpty.nullOrEmpty(installParams)) return;
    String installer = installParams.get("installer");
    if (NullOrEmpty.nullOrEmpty(installer)) return;
    if (installer.equals("install") || installer.equals("upgrade")) {
      // The cast is unchecked, so the caller must pass a class that really implements
      // CommandProvider; the factory creates the instance.
      @SuppressWarnings("unchecked")
      Class<CommandProvider> type = (Class<CommandProvider>)provider; 
      CommandProvider installProvider = factory.newInstance(type);
      @SuppressWarnings({"unchecked", "rawtypes"})
      Map<String,Object> requiredValues = (Map) Maps.builder().add("install.params",installParams).build();
      installProvider.execute(requiredValues);
     } else if(installer.equals("skip")) {
      LOG.warning(SetupMessages.getString("CANNOT_CONNECT_DB"));
    } else {
      // Any other value, such as "none", only logs the product name and the version that was
      // found.
      LOG.info(SetupMessages.format("SCHEMA_VERSION", installParams.get("product.name"), installParams.get("schema.version")));
    }
  }

  /**
   * A missing install.type or "install.simple" selects simple mode, which prompts only for absent
   * values. Any other value selects advanced mode, which prompts for every setting and needs a
   * console.
   */
  private SchemaSetup(Map<String,String> installParams) {
    this.installParams = installParams;
    String installType = installParams.get("install.type");
    if (NullOrEmpty.nullOrEmpty(installType) || installType.equals("install.simple")) {
      this.isSimpleInstall = true;
    } else {
      this.isSimpleInstall = false;
    }
  }

  private void addSchemaParams(Console console, File war) throws Exception {
    // by default invoke the installer
    // if the db metadata exists query its version and upgrade, else install
    String schemaVer = null;
    // Clears any earlier decision so that the "skip" test below only sees what getSchemaVersion
    // writes in this run.
    installParams.put("installer", null);  
    schemaVer = getSchemaVersion(console, war);
    String installer = installParams.get("installer");
    // On "skip" neither schema.version nor the tablespace keys are written.
    if (!NullOrEmpty.nullOrEmpty(installer) && installer.equals("skip")) return;
    installParams.put("schema.version", schemaVer);

    // An empty version, including the "" returned when the version view cannot be read, is treated
    // as a missing schema. The tablespaces are collected for a fresh install.
    if (NullOrEmpty.nullOrEmpty(schemaVer)) {
      // get default table space 
      String schemaNotExist = "\n" + SetupMessages.getString("DB_SCHEMA_NOT_EXIST") + "\n\n";
      LOG.info(schemaNotExist);

      // retrieve tablespace for metadata
      retrieveSettingValue(console,"schema.tablespace.default", TABLESPACE, SYSAUX, false, SetupMessages.getString("DEFAULT_TBS"), "ORDS_METADATA");
      retrieveSettingValue(console,"schema.tablespace.temp", TABLESPACE, TEMP, false, SetupMessages.getString("TEMPORARY_TBS"), "ORDS_METADATA");
      // retrieve tablespace for ORDS users
      retrieveSettingValue(console,"user.tablespace.default", TABLESPACE, USERS, false, SetupMessages.getString("DEFAULT_TBS"), "ORDS_PUBLIC_USER");
      retrieveSettingValue(console,"user.tablespace.temp", TABLESPACE, TEMP, false, SetupMessages.getString("TEMPORARY_TBS"), "ORDS_PUBLIC_USER");
    }
  }

  /**Retrieve database ORDS metadata version.
   * 
   * @param console  The input console.
   * @param war  The path to the ords.war file.
   * @return        The database ORDS metadata version.
   * @throws Exception If the schema version does not matched the production version.
   */
  private String getSchemaVersion(Console console, File war) throws Exception {
    // First tries the public user with its stored password, decoded by getPassword. Error 1017
    // switches to a SYSDBA login that stays open; any other connection error sets "skip" and
    // returns null. The version is then compared with product.version to choose install, upgrade
    // or none, and db.url is stored whenever an installer must run.
    String schemaVer = null;
    boolean failedConn= false;
    boolean connectedAsSys = false;
    Connection conn = null;
    String username = installParams.get("user.name.public");
    String password = installParams.get("user.public.password");
    String url = getDbUrl(installParams);
    try {
      String errConnMsg = null;
      try {
        String connPassword = getPassword(password);
        conn = DriverManager.getConnection(url, username, connPassword);
      }
      catch (SQLException e) {
        errConnMsg = e.getMessage();
        if (conn!=null && !conn.isClosed()) {
          conn.close();
        }

        // Only code 1017 leads to the DBA fallback. Every other code ends the check here; the
        // finally block below still runs.
        if (e.getErrorCode() != 1017) {
          String msg = SetupMessages.format("ERR_CONN_FAILED", username, url, errConnMsg);
          LOG.warning(msg);  // use warning because the task will still continue
          installParams.put("installer", "skip");
          return null;  
        } else {
          failedConn = true; // invalid credentials, reconnect with the dba user
        }
      }
      
      if (failedConn) {
        // get dba use credentials for validation
        conn = verifyDBAUserConnection(console, installParams, url, true);
        // Returns null when no DBA connection could be made or the login attempt itself marked the
        // run as "skip".
        if (conn == null || (installParams.get("installer")!= null && installParams.get("installer").equals("skip") ) ) return null;
        connectedAsSys = true;
      }
  
      schemaVer = getORDSVersion(conn);
      String productVer = installParams.get("product.version");
      // Reaching this branch means the public user's password was rejected. An empty version means
      // a fresh install, which is refused from the container root. A found version means the
      // schema exists but the configured password is wrong; it is upgraded only if older than the
      // product, otherwise left alone.
      if (connectedAsSys) {
        if (NullOrEmpty.nullOrEmpty(schemaVer)){
          if (isCDBRoot(conn)){
            throw new Exception(SetupMessages.getString("ERR_NOTALLOWED_INSTALL_CDB"));
          }
          installParams.put("installer", "install");
          installParams.put("db.url", url);
        } else {
          // the configured password is incorrect
          String msg = SetupMessages.format("ERR_INVALID_PASSWORD", (schemaVer!=null)?schemaVer:"", (errConnMsg!=null)?errConnMsg:"");
          LOG.warning(msg);
          // isEarlierVersion(schemaVer, productVer) chooses upgrade. For the public-user path
          // below, the reversed call (product before schema) is the case that throws a mismatch
          // error.
          boolean upgrade = VersionFormat.isEarlierVersion(schemaVer, productVer);
          if (upgrade) {
            installParams.put("installer", "upgrade"); 
            installParams.put("db.url", url);
          } else {
            installParams.put("installer", "none");
          }
        }
      } else {
        // The public user logged in, so an empty version cannot be valid and raises an error. An
        // older schema needs DBA credentials before it is upgraded. A newer schema is an error. An
        // equal version needs no installer.
        if (NullOrEmpty.nullOrEmpty(schemaVer)){
          // ORDS schema are expected to exists
          throw new Exception(SetupMessages.getString("ERR_MD_EXISTS_VERSION_MISSING"));
        } else if(VersionFormat.isEarlierVersion(schemaVer, productVer)) {
          // The returned connection is discarded; with stayConnected false it is closed inside the
          // call. The call is made for its side effects: the verified sys.user and encoded
          // sys.password, or "skip", written to installParams.
          verifyDBAUserConnection(console, installParams, url, false);
          if (installParams.get("installer")== null || !installParams.get("installer").equals("skip") ) {
            installParams.put("installer", "upgrade"); 
            installParams.put("db.url", url);
          }
        } else {
          if (VersionFormat.isEarlierVersion(productVer, schemaVer)){
            throw new Exception(SetupMessages.format("ERR_MISMATCH_VERSIONS", productVer, schemaVer));
          }
          installParams.put("installer", "none");
        }
      }
    } finally {
      // Closes the connection on every exit, including the early null returns and thrown
      // exceptions, so the DBA connection opened above never outlives this method.
      if (conn!=null && !conn.isClosed()) {
        conn.close();
      }
    }

    return schemaVer;
  }

  /**Retrieve version from ords schema.
   * 
   * @param conn the connection.
   * @return schemaVer  the schema version or empty if the schema does not exists.
   * @throws Exception  If failed to get the database ORDS_METADATA version.
   */
  public String getORDSVersion(Connection conn) throws Exception {
    // Reads only the version view; the registry-based lookup below is not used on this path.
    return getORDSVersionFromView(conn);
  }

  private String getORDSVersionFromView(Connection conn) throws Exception {
    OracleCallableStatement callStmt = null;
    try {
      // The anonymous block selects the single version value into out parameter 1.
      callStmt = (OracleCallableStatement) conn.prepareCall(GET_VERSION_SQL);
      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.execute();
      String version = callStmt.getString(1);
      // Null and empty are both returned as "" so callers test one case; for example, a view row
      // with a null version yields "" and leads to the install branch.
      if (NullOrEmpty.nullOrEmpty(version)) {
        return "";    
      } else {
        return version;
      }
    } catch (SQLException e) {
      // Any other SQL error is logged and rethrown. The caller's finally block still closes the
      // connection.
      if (e.getErrorCode()==6550) {
        // the version view can't be compiled against, treat the schema as missing
        return "";  
      }

      LOG.warning(e.getMessage());
      throw e;
    } finally {
      Closeables.close(callStmt);
    }
  }

  /**
   * Returns the database major release from dbms_db_version.VERSION. For example, a release 12
   * database yields 12, which passes the ">= 12" checks in the container helpers.
   */
  private static int getDBVersion(Connection conn) throws SQLException {
    OracleCallableStatement callStmt = null;

    try {
      callStmt = (OracleCallableStatement) conn.prepareCall(GET_DB_VERSION_SQL);
      callStmt.registerOutParameter(1, Types.INTEGER);
      callStmt.execute();
      return callStmt.getInt(1);
    } finally {
      Closeables.close(callStmt);
    }
  }

  /**
   * The block reports 'true' only when v$database says the database is a container database and
   * the current container is the root. Before release 12 the block is not run and false is
   * returned. Only out parameter 2 is read; the other outputs are bound because the block assigns
   * them.
   */
  private static boolean isCDBRoot(Connection conn) throws SQLException {
    boolean isRoot = false;
    int dbVersion = getDBVersion(conn);
    // containers exist from release 12 on
    if (dbVersion >= 12) {
      OracleCallableStatement callStmt = null;
      try {
        callStmt = (OracleCallableStatement) conn.prepareCall(IS_CDB_ROOT_SQL);
        callStmt.registerOutParameter(1, Types.VARCHAR); // db_name
        callStmt.registerOutParameter(2, Types.VARCHAR); // is_root
        callStmt.registerOutParameter(3, Types.VARCHAR);// con_name;
        callStmt.registerOutParameter(4, Types.VARCHAR); // user_name;
        callStmt.execute();

        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text gives false.
        isRoot = Boolean.parseBoolean(callStmt.getString(2));
      } finally {
        Closeables.close(callStmt);  
      }
    }

    return isRoot;
  }

  /**
   * Reads the registration flag, version and status from the registry package. An unregistered
   * product yields "". A registered one must have status VALID (any case) and a version that
   * passes validateVersion, otherwise an exception with both values is thrown.
   */
  private String getORDSVersionFromRegistry(Connection conn) throws Exception {
    OracleCallableStatement callStmt = null;
    try {
      callStmt = (OracleCallableStatement) conn.prepareCall(GET_REGISTRY_SQL);
      callStmt.registerOutParameter(1, Types.VARCHAR);// is_registered;
      callStmt.registerOutParameter(2, Types.VARCHAR);// registry_version;
      callStmt.registerOutParameter(3, Types.VARCHAR);// registry_status;
      callStmt.execute();

      boolean isRegistered = Boolean.parseBoolean(callStmt.getString(1));  
      String registryVersion = callStmt.getString(2);
      String registryStatus = callStmt.getString(3);
      
      if (!isRegistered){
        return "";
      } else if (NullOrEmpty.nullOrEmpty(registryStatus) || !registryStatus.equalsIgnoreCase("VALID") || !validateVersion(registryVersion)) {
         String msg = SetupMessages.format("ERR_REGISTRY_VERSION_STATUS", registryVersion, registryStatus);
         throw new Exception(msg);
      }

      return registryVersion;
    } catch (SQLException e) {
      LOG.warning(e.getMessage());
      throw e;
    } finally {
      Closeables.close(callStmt);
    }
  }

  /**
   * Stored passwords that begin with "@" are encoded: the prefix is removed and the rest is
   * decoded with Passwords.comingIn. Any other value, including null, is returned unchanged.
   * verifyDBAUserConnection writes the "@" form that this method reads back.
   */
  static String getPassword(String value) {
    if (value != null && value.startsWith("@")) {
      // the saved password has been encoded
      value = value.substring(1);
      value = Passwords.comingIn(value);
    }   

    return value;
  } 

  /**
   * Only a name equal to "SYS" in any case gets the suffix. For example, "sys" becomes "sys AS
   * SYSDBA", while "sys as sysdba" and any other user name are returned as given.
   */
  private static String getUsername(String username) {
    if (username.toUpperCase().equals(SYS) && !username.toUpperCase().endsWith(AS_SYSDBA)) {
      return username + AS_SYSDBA;
    }    
    return username;
  }

  /**
   * Requires exactly six dot-separated numeric groups, the first three with one or two digits.
   * "19.1.0.123.4567.1" matches, "19.1" and "100.1.0.1.1.1" do not, and null or empty gives false.
   */
  private boolean validateVersion(String version) {
    if (!NullOrEmpty.nullOrEmpty(version)) {
      //        8      .           10     .        2           .    0    .     0         .   0
      String pattern = "\\d{1,2}\\.\\d{1,2}\\.\\d{1,2}\\.[\\d]+\\.[\\d]+\\.[\\d]+";  
      return Pattern.matches(pattern, version);
    }

    return false;
  }

  /**
   * With a console, advanced mode always prompts and simple mode prompts only for a missing value.
   * For ordinary settings, an existing value becomes the default shown, otherwise defaultValue is
   * used. The answer is written back under key. Without a console, advanced mode fails and simple
   * mode fails only when the value is absent.
   */
  private String retrieveSettingValue(Console console, String key, Setting setting, String defaultValue, boolean isPassword, String ... msgArgs) throws Exception {
    String val = installParams.get(key);
    if (console != null) {
      if (!isSimpleInstall || NullOrEmpty.nullOrEmpty(val)) {
        // if input in advanced mode or missing from simple mode prompt for it
        if (!isPassword) {
          String defVal = !NullOrEmpty.nullOrEmpty(val)?val:defaultValue;
          setting.setDefaultValue(defVal);
        }
        val = setting.prompt(console, msgArgs);
        installParams.put(key, val);
      }
    } else { // console is null
      if (!isSimpleInstall) {
        throw new Exception(SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"));
      } else {
        if (NullOrEmpty.nullOrEmpty(val)) {
          throw new Exception(SetupMessages.format("ERR_MISSING_VALUE_SIMPLE", key));
        }
      }
    }

    return val;
  }

  public static String getDbUrl(Map<String,String> installParams) {
    // Checking if using servicename or SID for the database connection
    String hostName  = installParams.get("db.hostname");
    String port      = installParams.get("db.port");
    String sid       = installParams.get("db.sid");
    String serviceName  = installParams.get("db.servicename");
    String driverType = "thin"; // Defaulting to the thin driver
    String url;
    if (!NullOrEmpty.nullOrEmpty(serviceName)) {
      url  = "jdbc:oracle:"+driverType+":@//"+hostName+":"+port+"/"+serviceName;
    } else {
      url  = "jdbc:oracle:"+driverType+":@"+hostName+":"+port+":"+sid;
    }
    return url;
  }

  /**Check if the db user privilege is SYSDBA
   * 
   * @param conn the connection.
   * @return is SYSDBA
   * @throws SQLException  If failed to verify.
   */
  private static boolean hasSysDBAPrivilege(Connection conn) throws SQLException {
    // The block selects the SYSDBA row from the session's privileges. When the session lacks that
    // privilege the select raises an error, which the catch below turns into false.
    OracleCallableStatement callStmt = null;
    try {
      callStmt = (OracleCallableStatement) conn.prepareCall(GET_SYSDBA_PRIV_SQL);
      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.execute();
      String sysDbaPriv = callStmt.getString(1);
      if (NullOrEmpty.nullOrEmpty(sysDbaPriv) || !sysDbaPriv.equals("SYSDBA")){
         return false;
      }
    } catch (SQLException e) {
      // any failure of the lookup counts as missing privilege
      LOG.fine(e);
      return false;
    } finally {
      Closeables.close(callStmt);
    }
    return true;
  }
  
  /**Switch the session to the PDB named by the service name when connected to the CDB root.
   * 
   * @param installParams input params that specify the user schema and db conn. params 
   * @throws SQLException  If failed to verify.
   */
  private static void verifyBequeathConnection(Connection conn, Map<String,String> installParams) throws SQLException {
    // Derives the pluggable database name from the service name by uppercasing it and cutting at
    // the first dot, so "pdb1.local" becomes "PDB1". Nothing happens before release 12 or without
    // a service name.
    String serviceName = installParams.get("db.servicename");
    int dbVersion = getDBVersion(conn);
    if (dbVersion >= 12 && serviceName !=null ) {
      String pdbName =  serviceName.toUpperCase();
      if (pdbName.contains(".")){
        pdbName = pdbName.substring(0, pdbName.indexOf("."));
      }
      boolean isRoot=false;
      String dbName;
      String out_pdbName;
      String conName;
      String userName;
      OracleCallableStatement callStmt = null;
      Statement stmt = null;
      try {
        callStmt = (OracleCallableStatement) conn.prepareCall(GET_CDB_PDB_INFO_SQL);
        callStmt.registerOutParameter(1, Types.VARCHAR);  // dbName
        callStmt.registerOutParameter(2, Types.VARCHAR);  // isRoot
        callStmt.registerOutParameter(3, Types.VARCHAR);// pdbName
        callStmt.setString(4, pdbName);
        callStmt.registerOutParameter(5, Types.VARCHAR);// conName;
        callStmt.registerOutParameter(6, Types.VARCHAR); // userName;
        callStmt.execute();
        
        dbName = callStmt.getString(1);
        isRoot = Boolean.parseBoolean(callStmt.getString(2));
        out_pdbName = callStmt.getString(3);
        conName = callStmt.getString(5);
        userName = callStmt.getString(6);
        
        String msg = "Database name: " +  dbName + " isRoot: " + isRoot + " in_pdbName: " + pdbName + 
            " out_pdbName: " + out_pdbName + " conName: " + conName + " userName: " + userName ;
        LOG.info(msg);
        
        // The session is moved only when it sits in the root, the wanted name differs from the
        // database name, and the cdb_pdbs lookup returned that same name; otherwise the session
        // stays where it is.
        if (isRoot && !pdbName.equalsIgnoreCase(dbName)) {
          // check the existing one 
          if (!NullOrEmpty.nullOrEmpty(out_pdbName) && out_pdbName.toUpperCase().equals(pdbName)) {
            // connect with host auth to the pdb
            stmt = ((OracleConnection)conn).createStatement();

            stmt.executeUpdate("ALTER SESSION SET CONTAINER = " + out_pdbName);
            // Records the container that was switched to so later steps know the session now runs
            // inside it.
            installParams.put("use.pdbname", out_pdbName);
          }
        }
      } catch (SQLException e) {
        e.printStackTrace();
        throw e;
      } finally {
        if (stmt != null) {
          stmt.close();
        }
        Closeables.close(callStmt);
      }
    }
  }
  
  /**
   * Loads the Oracle driver class from a jar at a fixed file path, using a new class loader whose
   * parent is this class's loader. It returns a fresh driver instance, or null when the file is
   * missing or loading fails; null makes the caller fall back to DriverManager.
   */
  private static Driver loadDriver() {
    try {
      File jar = new File("D:/app/appuser/product/11.2.0/dbhome_1/jdbc/lib/ojdbc6.jar");
      if (jar.exists() && jar.isFile()) {
        URL jarURL = jar.toURI().toURL();
        ClassLoader cl = new URLClassLoader(new URL[] { jarURL }, SchemaSetup.class.getClassLoader());
        try {
          Class<? extends Driver> cls = cl.loadClass("oracle.jdbc.OracleDriver").asSubclass(Driver.class);
          Driver driver = cls.newInstance();

          System.out.println("jar: " + jar.getAbsolutePath() + " loadClass: " + "oracle.jdbc.OracleDriver");
          return driver;

        } catch (ClassNotFoundException e) {
         e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      } else {
        System.out.println("jar: " + jar.getAbsolutePath() + " Bad file location.");
      }
      
      return null;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**Connect to the database as SYSDBA using OS authentication.
   * 
   * @param console the user console.
   * @param installParams the user input parameters.
   * @return the connection to the DB.
   */
  public static Connection verifyDBAUserOSAuthentication(Console console, Map<String,String> installParams, String url, boolean stayConnected) {
    // Logs in through the local OCI URL with internal_logon=sysdba and no user name or password.
    // It then switches to the configured pluggable database and checks SYSDBA. A missing privilege
    // or any SQL error sets "skip" and logs a warning; the warning names the operating-system
    // user.
    String installType = installParams.get("install.type");
    
    boolean isSimpleInstall = true;
    if (!NullOrEmpty.nullOrEmpty(installType) && !installType.equals("install.simple")) {
      isSimpleInstall = false;
    }

    boolean validPriv = false;
    boolean connectedAsSys = false;
    Properties props = new Properties();
    OracleConnection connection = null; 
    OracleDataSource ods = null;
    try {
      props.put("internal_logon", "sysdba");
      Driver drvr = loadDriver();
      if (drvr !=null) {
        try {
          // Prints every registered driver's version for diagnosis. The reflective call has a null
          // target, so only a static getDriverVersion succeeds; any failure is logged at fine
          // level and ignored.
          Enumeration<Driver> drivers = DriverManager.getDrivers();
          while (drivers.hasMoreElements()) {
            final Driver driver = drivers.nextElement();
            try {
              Method m = driver.getClass().getMethod("getDriverVersion");
              String ver = (String) m.invoke(null);
              System.out.println("Driver, name: " + driver.getClass().getName() + " driver.version: " + ver + " majorVerison: " + driver.getMajorVersion() + " minorVersion: " + driver.getMinorVersion());
            } catch (Throwable t) {
              LOG.fine(t);
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        
        // A driver loaded from the jar is used directly. Otherwise DriverManager picks a driver
        // for the same URL.
        connection = (OracleConnection)drvr.connect("jdbc:oracle:oci8:@", props);
      } else {
        connection = (OracleConnection)DriverManager.getConnection("jdbc:oracle:oci8:@", props);
      }
      
      verifyBequeathConnection(connection, installParams);
      validPriv = hasSysDBAPrivilege(connection);
      if (validPriv) {
        connectedAsSys = true;
      } else {   
        installParams.put("installer", "skip");
        // OS authentication for sys user and role sysdba is not active
        String errMsg = SetupMessages.getString("ERR_INVALID_SYSDBA_USER_OS_AUTH") + "\n";
        LOG.warning(errMsg);  // use warning because the task will still continue
      }
    } catch (SQLException e) {
      e.printStackTrace();
      String errMsg = SetupMessages.format("ERR_CONN_FAILED", System.getProperty("user.name"),  url, e.getMessage());
      LOG.warning(errMsg);  // use warning because the task will still continue
      installParams.put("installer", "skip");
    } finally {
      // The connection survives only when SYSDBA was confirmed and the caller asked to stay
      // connected; in every other case null is returned.
      if (!connectedAsSys || !stayConnected) {
        Closeables.close(connection);
        connection = null;  
      }
    
      if (ods != null) {
        try {
          ods.close();
          ods = null;
        } catch (SQLException e) {
          LOG.fine(e);
        }
      }
    }
    return connection;
  }

  /**Get database user credentials.
   * 
   * @param console the user console.
   * @param installParams the user input parameters.
   * @return the connection to the DB.
   */
  public static Connection verifyDBAUserConnection(Console console, Map<String,String> installParams, String url, boolean stayConnected) {
    // os.authent equal to "true" in any case hands the whole login to OS authentication.
    if (Boolean.valueOf(installParams.get("os.authent"))) {
      return verifyDBAUserOSAuthentication(console, installParams, url, stayConnected);
    } 
    
    String installType = installParams.get("install.type");
    boolean isSimpleInstall = true;
    if (!NullOrEmpty.nullOrEmpty(installType) && !installType.equals("install.simple")) {
      isSimpleInstall = false;
    }
    
    Connection conn = null;
    try {
      String username = installParams.get("sys.user");
      String password = installParams.get("sys.password");
      if (console != null) {
        if (!NullOrEmpty.nullOrEmpty(username) && !NullOrEmpty.nullOrEmpty(password)) {
          // username and password has been already defined
        } else {
          // Prompts only when the user name or password is missing; with both already set the
          // stored values are tried first.
          LOG.console("\n" + SetupMessages.getString("INFO_SYS_LOGIN") + "\n\n");
          username = SYS_USER.prompt(console);
          password = PASSWORD.prompt(console, username);
        }
      } else {
        if (!isSimpleInstall ) {
          throw new Exception(SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"));
        } else {
          // Collects the names of the missing keys for the error. For example, both missing gives
          // "sys.user, sys.password".
          StringBuilder sb = null;
          if (NullOrEmpty.nullOrEmpty(username)) {
            if (sb == null) {
              sb = new StringBuilder("sys.user");
            }
          }

          if (NullOrEmpty.nullOrEmpty(password)) {
            if (sb == null) {
              sb = new StringBuilder("sys.password");
            } else {
              sb.append(", ").append("sys.password");
            }
          }

          if (sb != null) {
            throw new Exception(SetupMessages.format("ERR_MISSING_SYS_VALUES", sb.toString()));  
          }
        }
      }

      int totalInvalidPwd = 0;
      int totalInvalidUsr = 0;
      boolean connectedAsSys = false;
      // Repeats until a SYSDBA session is obtained or a failure counter passes its limit. With a
      // limit of 2 for passwords, a user gets three password attempts: the third error code 1017
      // fails the "+ 1 <= 2" test and ends the login.
      while (!connectedAsSys && totalInvalidPwd <= MAX_INVALID_PW_ALLOWED && totalInvalidUsr <=MAX_INVALID_USR_ALLOWED) {
        String connUsername = null;
        String connPassword;
        String errMsg=null;
        boolean validPriv = false;
        try {
          connUsername = getUsername(username);
          connPassword = getPassword(password);
          conn = DriverManager.getConnection(url, connUsername, connPassword);
          // On success the connection is kept open; the finally block closes it only when
          // stayConnected is false.
          validPriv = hasSysDBAPrivilege(conn);
          if (validPriv) {
            connectedAsSys = true;
            installParams.put("sys.user", connUsername);
            // store the password in encoded form to avoid prompting the user for it
            if (!password.startsWith("@")) {
              password = "@" + Passwords.goingOut(password);
            }
            installParams.put("sys.password", password); 
          } else {
            // A login without SYSDBA resets the password counter and counts a user failure.
            // Without a console this raises an exception, which the outer catch turns into "skip".
            if (totalInvalidPwd > 0) {
              totalInvalidPwd = 0;
            }
            totalInvalidUsr ++;  
            // user doesn't have SYSDBA privilege, close its connection and try again
            Closeables.close(conn);
            conn = null;
            if (errMsg==null){
              errMsg = SetupMessages.getString("ERR_INVALID_SYSDBA_USER") + "\n";
            }
            if (console == null) throw new Exception(errMsg);
            console.printf("%s ", errMsg);
            username = SYS_USER.prompt(console);
            password = PASSWORD.prompt(console, username);
          }
        } catch (SQLException e) {
          boolean tryAgain = false; 
          if (console != null ) {
            // With a console, error 1017 asks again for the password only, while the password
            // limit allows.
            if (e.getErrorCode()==1017 && totalInvalidPwd + 1 <= MAX_INVALID_PW_ALLOWED ) {
              errMsg = e.getMessage() + SetupMessages.getString("TRY_AGAIN");
              console.printf("%s ", errMsg);
              totalInvalidPwd ++;
              tryAgain = true;
              password = PASSWORD.prompt(console, username);
            } else if (e.getErrorCode()==1031 || (e.getErrorCode()==1403 && totalInvalidUsr + 1 <= MAX_INVALID_USR_ALLOWED)) {
              tryAgain = true;
              Closeables.close(conn);
              conn = null;
              errMsg = e.getMessage() + SetupMessages.getString("ERR_INVALID_SYSDBA_USER" )+ "\n";
              console.printf("%s ", errMsg);
              username = SYS_USER.prompt(console);
              password = PASSWORD.prompt(console, username);
              totalInvalidUsr ++;
            }
          }

          // No retry happens without a console, for any other error code, or once a limit is
          // reached. The login is then abandoned with "skip" and a null result.
          if (!tryAgain) {
            errMsg = SetupMessages.format("ERR_CONN_FAILED", connUsername, url, e.getMessage());
            LOG.warning(errMsg);  // use warning because the task will still continue
            try {
              if (conn!=null && !conn.isClosed()) {
                conn.close();  
                conn = null;
              }
            } catch (Exception ex) {
              LOG.warning(ex.getMessage());  
            }
            installParams.put("installer", "skip");
            // the caller reports the error
            return null; 
          }
        }
      }

      // The loop can also end because a counter passed its limit. In that case "skip" is set
      // unless some installer value already exists, and the exceeded limit is logged.
      if (!connectedAsSys && NullOrEmpty.nullOrEmpty(installParams.get("installer"))) {
        installParams.put("installer", "skip");
        if (totalInvalidPwd > MAX_INVALID_PW_ALLOWED ){
          LOG.info(SetupMessages.getString("MAX_RETRY_PASSWD_ALLOWED"));
        } else if (totalInvalidUsr > MAX_INVALID_USR_ALLOWED){
          LOG.info(SetupMessages.getString("MAX_RETRY_USER_ALLOWED"));
        }
      }
 
    } catch (Exception e) {
      installParams.put("installer", "skip");
      try {
        if (conn!=null && !conn.isClosed()) {
          conn.close();  
          conn = null;
        }
      } catch (Exception e1) {
        LOG.warning(e1.getMessage());  
      }
      
      // log the error but do not throw, the caller processes it
      LOG.warning(e.getMessage());  
      installParams.put("installer", "skip");
      LOG.warning(e.getMessage());  
    } finally {
      try {
        // With stayConnected false an open connection is closed and null is returned, so the
        // caller gets its results only from the map entries.
        if (!stayConnected && (conn!=null && !conn.isClosed())) {
          conn.close();
          conn = null;
        }
      } catch (Exception e) {
        LOG.warning(e.getMessage());  
      }
    }
    return conn;
  }

  
  /**
   * Authenticates the DB user. 
   *  
   * @param console the user console.
   * @param installParams the user input parameters.
   * @param dbURL the connection url.
   * @return true if the user is properly autenticated, false otherwise.
   * @throws Exception
   */
  public static boolean getSysDbaUserCredentials(Console console, Map<String,String> installParams, String dbURL) throws Exception {
    
    // Returns true only when a SYSDBA connection was obtained, it is not in the container root,
    // and the run is not marked "skip". SQL errors during the root check are logged and give
    // false. The connection is always closed before returning.
    boolean retValue = false;

    Connection conn = verifyDBAUserConnection(console, installParams, dbURL, true);

    try {
      if (conn!=null){
        if (isCDBRoot(conn)) {
          throw new Exception(SetupMessages.getString("ERR_NOTALLOWED_UNINSTALL_CDB"));
        }
        // the installer can be skip when errors are catch like when connect as host authentication
        if (installParams.get("installer")!= null && installParams.get("installer").equals("skip")) {  
          retValue = false;
        } else {
          retValue = true;
        }
      }
    } catch (SQLException e) {
      LOG.warning(e.getLocalizedMessage());
    } finally {
      Closeables.close(conn);
    }
    return retValue;
  }

  private static final Log LOG = Log.get(SchemaSetup.class);

  // ORDS schema version from the ords_version view
  private static final String GET_VERSION_SQL = "declare\n" +
          "curr_version varchar2(25);\n" + 
          "begin\n" +  
          "  select version into :curr_version from ords_metadata.ords_version;end;\n";

  /**
   * Binds four outputs in order: database name, root flag, container name and session user. The
   * root flag is the text 'true' only in the root of a container database.
   */
  private static final String IS_CDB_ROOT_SQL = 
         "declare\n" +
         "l_is_cdb  VARCHAR2(10) := 'NO';\n" +         
         "is_root   VARCHAR2(10) := 'false';\n" +
         "db_name   VARCHAR2(30) := '';\n" +
         "con_name  VARCHAR2(30) := '';\n" +
         "user_name VARCHAR2(30) := '';\n" +
         "begin\n" +    
         "    select cdb, name into l_is_cdb, :db_name from v$database;\n"+
         "    if (l_is_cdb = 'YES') and (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then\n"+
         "      :is_root := 'true';\n"+
         "    end if;\n"+
         "    :con_name := sys_context('USERENV','CON_NAME');\n"+
         "    :user_name := sys_context('USERENV','SESSION_USER');\n"+
         "end;\n";   
         
  // get_pdbname
  private static final String GET_CDB_PDB_INFO_SQL = 
           "declare\n" +
           "l_is_cdb  VARCHAR2(10) := 'NO';\n" +         
           "is_root   VARCHAR2(10) := 'false';\n" +
           "db_name   VARCHAR2(30) := '';\n" +
           "con_name  VARCHAR2(30) := '';\n" +
           "user_name VARCHAR2(30) := '';\n" +
           "pdbname   VARCHAR2(30) := '';\n" +
           "begin\n" + 
           "    select cdb, name into l_is_cdb, :db_name from v$database;\n" +
           "    if (l_is_cdb = 'YES') and (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then\n" +
           "      :is_root := 'true';\n" +
           "      begin\n" +
           "        select pdb_name into :pdbname from cdb_pdbs where pdb_name = :in_pdbname ;\n" +
           "      exception\n" +
           "      when NO_DATA_FOUND then\n" +
           "         null;\n" +
           "      end;\n" +
           "    end if;\n" +
           "    :con_name := sys_context('USERENV','CON_NAME');\n" +
           "    :user_name := sys_context('USERENV','SESSION_USER');\n" +
           "end;\n";
  
  /**
   * Binds three outputs in order: registration flag text, registry version and registry status.
   */
  private static final String GET_REGISTRY_SQL = "declare\n" +
          "registered varchar2(5) := 'false';\n" + 
          "reg_version varchar2(30);\n" + 
          "reg_status  varchar2(30);\n" +               
          "begin\n" +    
          "  if sys.dbms_registry.is_in_registry('ORDS') then\n"+
          "    :registered := 'true';\n"+
          "  end if;\n"+
          "  :reg_version := sys.dbms_registry.version('ORDS');\n"+
          "  :reg_status  := sys.dbms_registry.status('ORDS');\n"+        
          "end;\n";
          
  /**
   * Fails with an SQL error when no SYSDBA row exists; hasSysDBAPrivilege treats that error as
   * false.
   */
  private static final String GET_SYSDBA_PRIV_SQL = "declare\n" +
          "sysdba_priv varchar2(25);\n" + 
          "begin\n" +  
          "  select privilege into :sysdba_priv from sys.session_privs where privilege = 'SYSDBA';end;\n";
 
  /**
   * The only bind is the integer major release read by getDBVersion.
   */
  private static final String GET_DB_VERSION_SQL = "declare\n" +
          "db_version pls_integer;\n" +
          "begin\n" + 
          "  :db_version := sys.dbms_db_version.VERSION;\n" + 
          "end;\n";
  
  /**
   * Appended by getUsername when the login name is exactly SYS.
   */
  private static final String AS_SYSDBA = " AS SYSDBA";
  private static final String SYS = "SYS";
  private static final String SYSAUX = "SYSAUX";
  private static final String USERS = "USERS";
  private static final String TEMP = "TEMP";
  
  /**
   * The USERS default here is replaced before each tablespace prompt by retrieveSettingValue.
   * PASSWORD is passed isPassword true, so it is never given a default.
   */
  private static final Setting TABLESPACE = Setting.setting("DB_TABLESPACE", null, USERS);  
  private static final Setting SYS_USER = Setting.setting("DB_SYS_USER", null, SYS);
  private static final Setting PASSWORD = Setting.setting("DB_PWD", null, null, true);

  private static final int RELEASE_END_NDX = 5;

  /**
   * Limits on retries, not on attempts: the password limit of 2 allows three password attempts,
   * and the user limit of 4 is compared after the user counter is raised.
   */
  private static final int MAX_INVALID_PW_ALLOWED = 2;
  private static final int MAX_INVALID_USR_ALLOWED = 4;

  /**
   * Shared with the callers, who read the decisions written here after schemaParams returns.
   */
  private final Map<String,String> installParams;
  private final boolean isSimpleInstall;
}

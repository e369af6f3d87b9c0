/*
 * Drives CommandLine.main and CommandLine.run against a fresh copy of stubs/conf and checks the
 * XML property files the commands leave behind. folders() points the configuration folder, a
 * database folder and a one-entry WAR at the JUnit temporary directory through system properties,
 * so commands read and write only there. load() reads a file under conf with
 * Properties.loadFromXML. params() writes text to one p.properties path, which later calls
 * overwrite. Password values are checked in their stored form: '@' followed by a
 * Passwords.goingOut result.
 */
package oracle.dbtools.common.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.test.WebApp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands, run through the launcher on a temporary configuration folder. */
class CommandLineTest {
  /**
   * JUnit makes a new directory for each test, so files written by one test never reach another.
   */
  @TempDir
  Path dir;
  /**
   * The copied configuration folder; every name passed to load() is relative to it.
   */
  Path conf;

  @BeforeEach
  void folders() throws IOException {
    conf = dir.resolve("conf");
    WebApp.copy(Paths.get("stubs/conf"), conf);
    // System properties are global to the JVM, so they are set again before every test to point at
    // this test's directory.
    System.setProperty("config.dir", conf.toString());
    System.setProperty("stub.db.dir", dir.resolve("db").toString());
    Path war = dir.resolve("app.war");
    // The WAR holds only WEB-INF/web.xml, copied from the source tree; closing the zip in
    // try-with-resources finishes the archive before any command opens it.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war))) {
      zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
      zip.write(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")));
    }
    System.setProperty("war", war.toString());
  }

  @Test
  void setPropertyChangesTheNamedConfigurationOrTheDefaults() throws IOException {
    // With --conf the named pool file conf/apex.xml changes; without it the value goes to
    // defaults.xml, and the four checks show each file keeps its other values.
    CommandLine.main(new String[] {"set-property", "--conf", "apex", "db.port", "1522"});
    CommandLine.main(new String[] {"set-property", "misc.pagination.maxRows", "500"});
    assertEquals("1522", load("conf/apex.xml").getProperty("db.port"));
    assertEquals("PUBLIC_USER", load("conf/apex.xml").getProperty("db.username"));
    assertEquals("500", load("defaults.xml").getProperty("misc.pagination.maxRows"));
    assertEquals("1521", load("defaults.xml").getProperty("db.port"));
    // a password is not set in plain text
    CommandLine.main(new String[] {"set-property", "--conf", "apex", "db.password", "plain"});
    assertEquals("@" + Passwords.goingOut("public"), load("conf/apex.xml").getProperty("db.password"));
  }

  @Test
  void setPropertiesMergesAFileAndEncodesPasswords() throws IOException {
    Path file = dir.resolve("three.properties");
    // A plain value, a password and a custom key, so the merge is seen to replace values, convert
    // a password and add a new key.
    Files.write(file, "db.port=1600\ndb.password=secret\ncustom.key=x\n".getBytes(StandardCharsets.UTF_8));
    CommandLine.main(new String[] {"set-properties", "--conf", "apex_al", file.toString()});
    Properties al = load("conf/apex_al.xml");
    assertEquals("1600", al.getProperty("db.port"));
    assertEquals("@" + Passwords.goingOut("secret"), al.getProperty("db.password"));
    assertEquals("x", al.getProperty("custom.key"));

    // A file that does not exist: main returns normally, and the custom key from the earlier file
    // has not appeared in defaults.xml.
    CommandLine.main(new String[] {"set-properties", dir.resolve("missing.properties").toString()});
    assertFalse(load("defaults.xml").containsKey("custom.key"));
  }

  @Test
  void silentSetupWritesThePoolsAndTheParameterFile() throws IOException {
    // Values for the gateway pool plus the switches and passwords that add the REST and public
    // pools; db.servicename is left out so each run can append its own.
    String gateway = "db.hostname=localhost\ndb.port=1521\nplsql.gateway.add=true\ndb.username=GATEWAY\n"
        + "db.password=gw\nrest.services.apex.add=true\nuser.apex.listener.password=l\nuser.apex.restpublic.password=r\n"
        + "rest.services.ords.add=true\nuser.public.password=pu\n";
    Path params = params(gateway + "db.servicename=stubdb\n");
    // Removing all five files makes this run the first configuration.
    for (String file : new String[] {"defaults.xml", "conf/apex.xml", "conf/apex_al.xml", "conf/apex_rt.xml", "conf/apex_pu.xml"}) {
      Files.delete(conf.resolve(file));
    }
    // run returns the exit code, checked as 0, and writes its messages to the given stream.
    assertEquals(0, CommandLine.run(System.err, "setup", "--silent", "--parameterFile", params.toString()));
    // a first configuration puts what is not its own into the defaults
    assertEquals("stubdb", load("defaults.xml").getProperty("db.servicename"));
    assertEquals("GATEWAY", load("conf/apex.xml").getProperty("db.username"));
    assertFalse(load("conf/apex.xml").containsKey("db.servicename"));
    assertEquals("@" + Passwords.goingOut("gw"), load("conf/apex.xml").getProperty("db.password"));
    assertEquals("@" + Passwords.goingOut("l"), load("conf/apex_al.xml").getProperty("db.password"));
    assertEquals("@" + Passwords.goingOut("r"), load("conf/apex_rt.xml").getProperty("db.password"));
    // the stand-in database does not know the schema step's user: that step is skipped
    assertEquals("@" + Passwords.goingOut("pu"), load("conf/apex_pu.xml").getProperty("db.password"));
    // Setup writes the parameter file back with its passwords in the '@' form, and the second run
    // reads that rewritten file.
    assertTrue(new String(Files.readAllBytes(params), StandardCharsets.UTF_8).contains("db.password=@"));
    // the written-back file chooses the schema step again
    Files.delete(conf.resolve("conf/apex_pu.xml"));
    assertEquals(0, CommandLine.run(System.err, "setup", "--silent", "--parameterFile", params.toString()));
    assertEquals("@" + Passwords.goingOut("pu"), load("conf/apex_pu.xml").getProperty("db.password"));

    // later, a value that differs from the defaults stays with its configuration
    params(gateway + "db.servicename=other\n");
    assertEquals(0, CommandLine.run(System.err, "setup", "--silent", "--parameterFile", params.toString()));
    assertEquals("other", load("conf/apex.xml").getProperty("db.servicename"));
    assertEquals("stubdb", load("defaults.xml").getProperty("db.servicename"));
  }

  @Test
  void migrateV2KeepsOnlyWhatDiffersFromTheDefaultsAndVerifySchemaChecksEachPool() throws IOException {
    // db.port is set to 1521, the value defaults.xml holds in the first test, so migrateV2 drops
    // it from the pool file; db.sid differs and stays.
    CommandLine.main(new String[] {"set-property", "--conf", "apex", "db.port", "1521"});
    CommandLine.main(new String[] {"set-property", "--conf", "apex", "db.sid", "orcl"});
    Files.delete(conf.resolve("conf/apex_pu.xml"));
    CommandLine.main(new String[] {"migrateV2"});
    assertFalse(load("conf/apex.xml").containsKey("db.port"));
    assertEquals("orcl", load("conf/apex.xml").getProperty("db.sid"));

    // the stand-in database does not know this user: the schema step is skipped, its parameters are written
    CommandLine.main(new String[] {"set-property", "--conf", "apex_pu", "db.username", "NOBODY"});
    // verify-schema writes install_params.properties into the temporary directory, the parent of
    // conf, and the migrated db.sid appears in it.
    CommandLine.main(new String[] {"verify-schema"});
    String params = new String(Files.readAllBytes(dir.resolve("install_params.properties")), StandardCharsets.UTF_8);
    assertTrue(params.contains("db.sid=orcl"), params);
  }

  @Test
  void silentSetupNamesAMissingValue() throws IOException {
    // Everything for the gateway pool except db.password.
    Path params = params("db.hostname=localhost\ndb.port=1521\ndb.servicename=stubdb\nplsql.gateway.add=true\n"
        + "db.username=GATEWAY\n");
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The failing exit code and the missing key's name in the error text are what is checked.
    assertEquals(1, CommandLine.run(new PrintStream(err, true), "setup", "--silent", "--parameterFile", params.toString()));
    assertTrue(err.toString().contains("db.password"), err.toString());
  }

  @Test
  void unknownCommandsAndOptionsAreRefused() {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // An unknown command prints usage to the error stream: the documented commands with their
    // option and argument descriptions, leaving migrateV2 out.
    assertEquals(1, CommandLine.run(new PrintStream(err, true), "nothing"));
    // the documented commands with the descriptions of their options and arguments
    assertTrue(err.toString().contains("set-property: Sets one property of a configuration file.")
        && err.toString().contains("--silent: Take every value") && err.toString().contains("<name>: The name of the property")
        && !err.toString().contains("migrateV2"), err.toString());
    // An unknown option and a missing value argument both give exit code 1; err keeps the earlier
    // text, so only the codes are checked.
    assertEquals(1, CommandLine.run(new PrintStream(err, true), "set-property", "--bogus", "x", "y"));
    assertEquals(1, CommandLine.run(new PrintStream(err, true), "set-property", "only-a-name"));
  }

  private Path params(String text) throws IOException {
    Path params = dir.resolve("p.properties");
    Files.write(params, text.getBytes(StandardCharsets.UTF_8));
    return params;
  }

  /**
   * A file that does not exist makes FileInputStream throw, which fails the test.
   */
  private Properties load(String file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(conf.resolve(file).toFile())) {
      p.loadFromXML(in);
    }
    return p;
  }
}

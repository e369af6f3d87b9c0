package oracle.dbtools.common.install;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the install parameters file and of the parameters that are written back to it.
 */
public final class InstallConstants {
  private InstallConstants() {}

  /** The default parameter file, beside the war (a properties file). */
  public static final String INSTALL_PARAMS_XML = File.separator + "install_params.properties";

  /** The parameters written back to the parameter file. */
  public static final Set<String> INSTALL_PARAM_SET = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "db.hostname", "db.port", "db.servicename", "db.sid", "db.username", "db.password",
      "user.public.password", "user.apex.listener.password", "user.apex.restpublic.password",
      "plsql.gateway.add", "rest.services.apex.add", "rest.services.ords.add", "sys.user", "sys.password",
      "schema.tablespace.default", "schema.tablespace.temp", "user.tablespace.default", "user.tablespace.temp",
      "standalone.mode")));

  /** The parameters that are left out of the file when blank. */
  public static final Set<String> INSTALL_PARAM_OPTIONAL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "db.servicename", "db.sid", "db.username", "db.password", "sys.user", "sys.password",
      "schema.tablespace.default", "schema.tablespace.temp", "user.tablespace.default", "user.tablespace.temp",
      "standalone.mode")));
}

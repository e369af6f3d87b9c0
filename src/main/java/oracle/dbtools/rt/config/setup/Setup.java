/*
 * Runs the "setup" command, which builds the database connection configurations from an install
 * parameter map and, where needed, console prompts. execute reads the command options and loads
 * the install parameters. It then passes a Configurations value through a chain of steps: database
 * connection, ORDS public user, PL/SQL gateway user, and APEX listener and REST users. Each step
 * returns a new Configurations and may write yes/no flags back into the parameter map for later
 * steps. The static isSimpleInstall flag is shared by all steps. In a simple install it lets them
 * take values from the parameters without prompting. The result is stored in the mutable
 * configurations, the parameters are written back, and the schema install runs last.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.io.File;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Command that sets up the database connection configurations, either by
 * prompting on the console or from the install parameters.
 */
@Command(
        name = "setup",
  description = @TranslatableText(
    type = SetupMessages.class, id = "DESCRIPTION"),
          options = {
            @Option(
              name="database",
              description = @TranslatableText(
                type = SetupMessages.class, id = "DB_OPTION")),
            @Option(
              name="parameterFile",
              description = @TranslatableText(
                type = SetupMessages.class, id = "PARAMETERFILE")),
          @Option(
                name="logDir",
                description = @TranslatableText(
                    type = SetupMessages.class, id = "INSTALL_LOGDIR")),
          @Option(
                name="silent",
                  hasArgument = false,
                  description = @TranslatableText(
                      type = SetupMessages.class, id = "SILENT_OPTION")),
          @Option(
                name="preserveParamFile",
                hasArgument = false,
                description = @TranslatableText(
                    type = SetupMessages.class, id = "PRESERVEPARAMFILE_OPTION"))})
@Provides 
public class Setup implements CommandProvider
{

  // Dependencies are injected: the configurations to update, the file bound under the name "war",
  // and the factory that is passed to the schema install.
  @Inject
  Setup(MutableConfigurations confs, @Named("war") File war, Factory factory)
  {
    this.confs = confs;
    this.war = war;
    this.factory = factory;
  }

  @Override
  public void execute(Map<String, Object> values) throws Exception
  {

    // The option has no argument, so it is either absent (null) or a Boolean flag.
    boolean preserveParamFile = false;
    if(values.get("preserveParamFile") != null) 
      preserveParamFile = (Boolean) values.get("preserveParamFile");

    // With no database option the base configuration is named "apex". Names are lowercased, so
    // "APEX" and "apex" select the same configuration.
    String confName = (String) values.get("database");
    if (confName == null)
      confName = "apex";

    // Configuration names are handled in lowercase
    confName = confName.toLowerCase();
    
    String installType = (String) values.get("installtype");
    
    // When no install type is given, silent mode picks "simple" and interactive mode picks
    // "advanced".
    if (NullOrEmpty.nullOrEmpty(installType)) {
      if (Boolean.TRUE.equals(values.get("silent")))
      { //silent, set the default
        installType = "simple";
      }
      else
        installType = "advanced";
    }

    // The "paramfile" key is checked first; "parameterFile" is the fallback when it is null or
    // empty.
    String paramFile = (String) values.get("paramfile"); // also support option name paramfile
    if (NullOrEmpty.nullOrEmpty(paramFile))
      paramFile = (String) values.get("parameterFile");

    Map<String,String> installParams =  InstallParams.getInstallParameters(war, installType, paramFile, (String) values.get("logDir"));  

    // A null parameter map stops the command before any configuration is built.
    if (installParams == null){
      throw new Exception(SetupMessages.getString("ERR_INSTALL_PARAMS"));
    }

    // Sets the static flag before the step methods run, because settingValue reads it to decide
    // between using parameters and prompting.
    isSimpleInstall = InstallParams.simpleInstall(installParams);
    
    Console console = System.console();
    Configurations existing = confs;

    // The steps are chained: each one receives the Configurations returned by the step before it.
    Configurations basicConfs = databaseConf(console, existing, confName, installParams);

    Configurations ordsConfigs = restfulServicesConf(console, basicConfs, confName, installParams);

    // Read only after restfulServicesConf, since that step may write "rest.services.ords.add" from
    // the user's answer.
    boolean isInstallSchema = Boolean.valueOf (installParams.get("rest.services.ords.add"));

    if (isInstallSchema){
      SchemaSetup.schemaParams(console, war, installParams);
    }
    
    Configurations plsqlGatewayConf = plsqlGatewayConfig(console, ordsConfigs, confName, installParams);
    
    // Must follow plsqlGatewayConfig, because it reads the "plsql.gateway.add" flag that step may
    // set.
    Configurations apexRestfulServicesConf = apexRestfulServicesConf(console, plsqlGatewayConf, confName, installParams);

    boolean hasPlsqlGateway = Boolean.valueOf (installParams.get("plsql.gateway.add"));

    // Without the gateway, the entry named confName is dropped from the result.
    Configurations fullConf = hasPlsqlGateway ? apexRestfulServicesConf : removePlsqlGatewayConf(apexRestfulServicesConf, confName);

    confs.update(fullConf); 
    
    // The parameters are written back, including answers and transformed passwords, unless
    // preserveParamFile was given.
    if (! preserveParamFile)
      InstallParams.writeInstallProperties(installParams);
    
    // The schema install runs only after the configurations have been saved.
    if (isInstallSchema){
      SchemaSetup.install(installParams, (Class<?>)values.get("installer"), factory);
    }

  }

  // Returns a copy of the configurations with the confName entry removed; the input is left as it
  // was.
  private Configurations removePlsqlGatewayConf(Configurations existing, String confName) {
    ConfigurationsBuilder confs = ConfigurationsBuilder.builder(existing);
    confs.remove(confName);
    return confs.build();
  } 
    
  
  // Builds the base connection entry, host, port and then either service name or SID, on top of a
  // defaults builder.
  private Configurations databaseConf(Console console, Configurations existing,
    String confName, Map<String,String> installParams) throws Exception
  {
    ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
    ConfigurationBuilder conf = ConfigurationBuilder.builder(defaults,
      existing, confName);

    settingValue(console, conf, installParams, "db.hostname", SERVER);
    settingValue(console, conf, installParams, "db.port", PORT);

    // When the parameters contain both, db.servicename wins over db.sid.
    if (installParams.containsKey("db.servicename") ){
      settingValue(console, conf, installParams, "db.servicename", SERVICE_NAME);
    }
    else if (installParams.containsKey("db.sid")){
      settingValue(console, conf, installParams, "db.sid", SID);
    }
    else {
      // Neither key is present and there is no console. A simple install reports the missing keys,
      // and an advanced install reports that a console is required.
      if (console == null) {
        if (isSimpleInstall){
          String keys = "db.servicename or db.sid";
          throw new Exception(SetupMessages.format("ERR_MISSING_VALUE_SIMPLE", keys));
        }else
          throw new Exception(SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"));
      } else{
        // The choice is limited to "1" or "2", with default "1". "1" means service name; anything
        // else means SID.
        String choice = SERVICE_OR_SID.prompt(console);
        if ("1".equals(choice))  // service name
          settingValue(console, conf, installParams, "db.servicename", SERVICE_NAME);
        else // ID
          settingValue(console, conf, installParams, "db.sid", SID);
      }
    }
    
    if (!NullOrEmpty.nullOrEmpty(installParams.get("security.verifySSL"))) {
      conf.add("security.verifySSL", installParams.get("security.verifySSL"));
    }

    // Both the defaults entry and the confName entry are written into a copy of the existing
    // configurations.
    ConfigurationsBuilder cb = ConfigurationsBuilder.builder(existing); 
    cb.configuration("defaults", defaults.build());
    cb.configuration(confName, conf.build());
    
    return cb.build();
    

  }

  // Adds the gateway username and password to the confName entry when the gateway is wanted.
  private Configurations plsqlGatewayConfig(Console console, Configurations existing, String confName, Map<String,String> installParams) throws Exception {

    boolean promptPlsqlGateway = true;

    // In a simple install, an explicit "plsql.gateway.add" value decides without prompting: "true"
    // continues and any other value returns the input unchanged.
    if (isSimpleInstall){
      String isAddGateway = installParams.get("plsql.gateway.add");
      if (!NullOrEmpty.nullOrEmpty(isAddGateway)){
        if (!isAddGateway.equals("true"))
          return existing;
        promptPlsqlGateway = false;
      }
    }

    // Without a console the question cannot be asked, so the configurations come back unchanged
    // and the flag is not written.
    if (promptPlsqlGateway)
    {
      if (console == null)
        return existing;

      // The answer is recorded in the parameter map so that apexRestfulServicesConf and execute
      // can read it.
      String choice = PROMPT_USE_PLSQL_GATEWAY.prompt(console);
      if (!"1".equals(choice)) {
        installParams.put("plsql.gateway.add", "false");
        return existing; 
      }else {
        installParams.put("plsql.gateway.add", "true");
      }
    }
    // A null suffix makes the builder target the confName entry itself.
    ConfigurationBuilder gatewayConf = configurationBuilder(existing, confName, null);

    // The username entered is passed on as the password prompt argument and to the password-key
    // lookup.
    String userName = settingValue(console, gatewayConf, installParams, "db.username", PROMPT_ENTER_GATEWAY_USER);

    settingValue(console, gatewayConf, installParams, "db.password", PASSWORD, true, userName);

    return ConfigurationsBuilder.builder(existing).configuration(confName, gatewayConf.build());
  }

  // Static, and it sets isSimpleInstall again from the parameters, so it works even when execute
  // did not set it first.
  static Configurations restfulServicesConf(Console console,
    Configurations existing, String confName, Map<String,String> installParams) throws Exception
  {
    isSimpleInstall = InstallParams.simpleInstall(installParams);
    boolean promptInstallSchema = true;

    if (isSimpleInstall){
      String isInstallSchema = installParams.get("rest.services.ords.add");
      if (!NullOrEmpty.nullOrEmpty(isInstallSchema)){
        if (!isInstallSchema.equals("true"))
          return existing;
        promptInstallSchema = false;
      }
    }

    if (promptInstallSchema){

      if (console == null)
        return existing;

      final String choice = PROMPT_INSTALL_ORDS_SCHEMA.prompt(console);
      if (!"1".equals(choice))
      {
        installParams.put("rest.services.ords.add", "false");
        return existing;
      }else
        installParams.put("rest.services.ords.add", "true");
    }

    ConfigurationBuilder pu = configurationBuilder(existing, confName, PU_SUFFIX);

    // The username is fixed, not prompted, and is also recorded in the parameters for later use.
    pu.add("db.username", ORDS_PUBLIC_USER);
    installParams.put("user.name.public", ORDS_PUBLIC_USER);

    settingValue(console, pu, installParams, "db.password", PASSWORD, true,ORDS_PUBLIC_USER);

    // For example, confName "apex" and suffix "_pu" give the entry name "apex_pu".
    String puConfName = confName + PU_SUFFIX;
    
    return ConfigurationsBuilder.builder(existing).
              configuration(puConfName,  pu.build());
  }

  static Configurations apexRestfulServicesConf(Console console,
    Configurations existing, String confName, Map<String,String> installParams) throws Exception
  {

    // Boolean.valueOf gives false for null or any text other than "true" (in any case), so an
    // unset gateway flag disables this step.
    boolean hasPlsqlGateway = Boolean.valueOf (installParams.get("plsql.gateway.add"));

    if ( !hasPlsqlGateway ) { // If plsql gateway not being used APEX Rest can't be used
      installParams.put("rest.services.apex.add", "false");
      return existing;
    }

    boolean promptUseApex = true;

    // The same simple-install shortcut as the gateway step, using the "rest.services.apex.add"
    // key.
    if (isSimpleInstall){
      String isAddAPEXRest = installParams.get("rest.services.apex.add");
      if (!NullOrEmpty.nullOrEmpty(isAddAPEXRest)){
        if (!isAddAPEXRest.equals("true"))
          return existing;
        promptUseApex = false;
      }
    }

    if (promptUseApex){
      if (console == null)
        return existing;

      final String choice = PROMPT_USE_APEX_REST.prompt(console);
      if (!"1".equals(choice)){
        installParams.put("rest.services.apex.add", "false");
        return existing;
      }else
        installParams.put("rest.services.apex.add", "true");
    }
    
    // Two entries are built, confName+"_al" and confName+"_rt". Each has a fixed username and a
    // password for that user.
    ConfigurationBuilder al = configurationBuilder(existing, confName, AL_SUFFIX);
    ConfigurationBuilder rt = configurationBuilder(existing, confName, RT_SUFFIX);
    

    al.add("db.username", "APEX_LISTENER");
    installParams.put("user.name.apex.listener", "APEX_LISTENER");
    settingValue(console, al, installParams, "db.password", PASSWORD, true, "APEX_LISTENER");
    
    rt.add("db.username", "APEX_REST_PUBLIC_USER");
    installParams.put("user.name.apex.restpublic", "APEX_REST_PUBLIC_USER");
    settingValue(console, rt, installParams, "db.password", PASSWORD, true, "APEX_REST_PUBLIC_USER");

    String alConfName = confName + AL_SUFFIX;
    String rtConfName = confName + RT_SUFFIX;
    
    return ConfigurationsBuilder.builder(existing)
                                .configuration(alConfName, al.build())
                                .configuration(rtConfName, rt.build()); 
  }
  
  // add no password setting
  private static String settingValue(Console console, ConfigurationBuilder conf, Map<String,String> installParams, String key, Setting setting) throws Exception{
    // Shorthand for a non-password setting; the user argument is null and is never read on this
    // path.
    return settingValue(console, conf, installParams, key, setting, false, null);
  }
  
  // Creates a builder for poolName plus suffix, seeded with every property of the existing entry
  // named poolName (the base name, not the suffixed one). For example, "apex" with "_al" builds
  // "apex_al" starting from the properties of "apex".
  private static ConfigurationBuilder configurationBuilder (Configurations existing, String poolName, String poolSuffix){
    
    String fullyQualifiedName = poolSuffix == null ? poolName : poolName + poolSuffix;

    ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
    ConfigurationBuilder pool = ConfigurationBuilder.builder(defaults, existing, fullyQualifiedName);
    
    
    // By default use values from any existing configuration
    // Subsequent logic will override certain properties with new values and ask user for necessary information
    Configuration existingConf = existing.get(poolName);
    if (existingConf != null){
      for (String name : existingConf.propertyNames()) {
        String value = existingConf.get(name);
        // Just add value again with same name and value as existing configuration
        pool.add(name, value);
      }
    } 
    
    
    return pool;
  }

  // Resolves one value from the parameters and, where needed, from the console, then adds it to
  // conf and returns it. The user argument must be non-null when isPassword is true.
  private static String settingValue(Console console, ConfigurationBuilder conf, Map<String,String> installParams, String key, Setting setting,  boolean isPassword, String user) throws Exception{
    String val = null;
    String pwKey = null;
    if (isPassword) {
      
      // Each known user reads its own parameter key; any other user reads "db.password".
      if (user.equalsIgnoreCase(ORDS_PUBLIC_USER))
        pwKey = "user.public.password";
      else if (user.equalsIgnoreCase("APEX_LISTENER"))
        pwKey = "user.apex.listener.password";
      else if (user.equalsIgnoreCase("APEX_REST_PUBLIC_USER"))
        pwKey = "user.apex.restpublic.password";
      else
        pwKey = "db.password";
    
      val = installParams.get(pwKey);
      // A parameter password without the "@" prefix is converted once and stored back with the
      // prefix, so a second run does not convert it again.
      if ((!NullOrEmpty.nullOrEmpty(val)) && (!val.startsWith("@")) ) {
        val  = "@" + Passwords.goingOut(val);
        installParams.put(pwKey,val);
      }
    }else
      val = installParams.get(key);

    if (console != null){
      // With a console, a simple install takes a non-empty parameter value as it is; anything else
      // is prompted for.
      if (isSimpleInstall && !NullOrEmpty.nullOrEmpty(val)) {
        conf.add(key, val);
      }else{
        if (isPassword){
          // The password prompt gets no builder, so "db.password" is added here explicitly, and
          // the answer replaces the parameter value.
          val = setting.prompt(console, user);
          installParams.put(pwKey, val);
          conf.add("db.password", val);
        }else{
          // A parameter value becomes the prompt default, so pressing Enter keeps it.
          if (!NullOrEmpty.nullOrEmpty(val))
            setting.setDefaultValue(val);
          // The builder is passed here, so the Setting also adds the value under its own
          // configuration key, and the next lines add it again under key.
          val = setting.prompt(console, conf);
          installParams.put(key, val);
          conf.add(key, val);
        }
      }
    }else{
      // Without a console only a simple install can continue, and only when the parameter value is
      // present; the error names the parameter key that was consulted.
      if (!isSimpleInstall)
        throw new Exception(SetupMessages.getString("ERR_NO_CONSOLE_ADVANCED"));
      else if (NullOrEmpty.nullOrEmpty(val)) {
        throw new Exception(SetupMessages.format("ERR_MISSING_VALUE_SIMPLE", (isPassword)? pwKey : key));
      }
      
      conf.add(key, val);
    }
    return val;
  }
  private final MutableConfigurations confs;
  private final Factory factory;
  private final File war;
  final static String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";
  final static String MD_SUFFIX = "_md";
  final static String AL_SUFFIX =  "_al";
  final static String ORDS_PUBLIC_USER = "ORDS_PUBLIC_USER";
  // The password setting has no default; the Setting constructor forces a null default for
  // passwords anyway.
  private static Setting PASSWORD = Setting.setting("DB_PWD", "db.password", null, true);
  private static Setting PORT = Setting.setting("DB_SERVER_PORT", "db.port", "1521");
  final static String RT_SUFFIX = "_rt"; 
  final static String PU_SUFFIX = "_pu"; 
  private static Setting SERVER = Setting.setting("DB_SERVER_NAME",
    "db.hostname", "localhost");
  private static Setting SERVICE_NAME = Setting.setting("DB_SERVICE_NAME",
    "db.servicename", null);
  // This and the other yes/no choice settings have no configuration key, accept only "1" or "2",
  // and default to "1".
  private static final Setting SERVICE_OR_SID = Setting.setting("DB_CHOOSE_SID_OR_SERVICE",
    null, "1", false, "1", "2");
  private static Setting SID = Setting.setting("DB_SERVICE_ID",
    "db.sid", "xe");
  private static Setting USER = Setting.setting("DB_USER", "db.username", APEX_PUBLIC_USER);
  private static final Setting PROMPT_USE_APEX_REST = Setting.setting(
    "PROMPT_REST_CREDENTIALS", null, "1", false, "1", "2");
  private static final Setting PROMPT_USE_PLSQL_GATEWAY = Setting.setting(
      "PROMPT_PLSQL_GATEWAY", null, "1", false, "1", "2");
  private static final Setting PROMPT_INSTALL_ORDS_SCHEMA = Setting.setting(
      "PROMPT_ORDS_SCHEMA", null, "1", false, "1", "2");
  // The gateway user prompt defaults to APEX_PUBLIC_USER and records under db.username.
  private static Setting PROMPT_ENTER_GATEWAY_USER = Setting.setting("PLSQL_GATEWAY_USER", "db.username", APEX_PUBLIC_USER);

  // Static state shared by execute and all step methods. It decides whether parameter values are
  // used without prompting.
  private static boolean isSimpleInstall;
}

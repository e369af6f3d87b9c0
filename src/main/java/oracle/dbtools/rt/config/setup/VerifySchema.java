/*
 * The verify-schema command finds every configuration that has a companion "_pu" configuration and
 * works out its database connection details, falling back to the "defaults" configuration for
 * blank values. It then runs schema setup and installation again for each one. execute loads the
 * install parameters once, and on each pass setInstallParamValues overwrites the connection keys
 * and public-user credentials in that same map. After that the map is prompted on, optionally
 * written back, and installed. Because the one map is reused, any key not overwritten on a pass
 * keeps its value from the previous configuration.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
        name = "verify-schema",
        description = @TranslatableText(
                type = SetupMessages.class,
                id = ""
                ),
        documented = false
        )
public class VerifySchema implements CommandProvider
{
	
    /**
     * Read-only source for execute; its entries ending in "_pu" decide which configurations get
     * verified.
     */
    private final MutableConfigurations confs;
    private final Factory factory;
    private final File war;
    private static final String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";

    @Inject
    VerifySchema(
            final MutableConfigurations confs,
            @Named("war") final File war, final Factory factory) {
        this.confs = confs;
        this.war = war;
        this.factory = factory;
    }

    @Override
    public void execute(final Map<String, Object> values) throws Exception {
    	// verify-schema command needs to inspect the configurations for using the
    	// connection information for each configured schema
        final Configurations existing = confs;
        final Console console = System.console();
        // Check to see if the property file should be preserved, i.e. if param
        // paramfile is being reused
        boolean preserveParamFile = false;        
        // When the key is absent the flag stays false, so the parameters are written on every
        // pass; a present value must be a Boolean or the cast throws ClassCastException.
        if (values.get("preserveParamFile") != null) 
        {
            preserveParamFile = (Boolean) values.get("preserveParamFile");
        }
        // Get properties from the correct location, file first or default
        final Map<String, String> installParams = InstallParams.getInstallParameters(war, (String) values.get("installtype"),
                (String) values.get("paramfile"), (String) values.get("logDir"));

        // Failing here stops the command before any configuration is processed or installed.
        if (installParams == null) {
            throw new Exception(
                    SetupMessages.getString("ERR_INSTALL_PARAMS"));                    
        } 
        // assign the parameters as needed for each configuration
        // get the names of the configurations that have a PU config
        List<String> dbConfigNames = getDBConfigNames(existing);
        // Configurations without a "_pu" companion are never visited; if there are none, the loop
        // does nothing and the command ends without error.
        for (String confName : dbConfigNames)
        {
        	String connInfo = getDBConnInfo(existing, confName);
        	LOG.console("\n" + SetupMessages.format("INFO_VERIFY_CONFIG2", confName, connInfo) + "\n");
        	
            // Must run before schemaParams and install, which read the connection and public-user
            // values from the map.
            setInstallParamValues(existing, confName, installParams);
                        
            SchemaSetup.schemaParams(console, war, installParams); 
            // Store the values in the property file unless it is to be preserved
            if (!preserveParamFile)
	           InstallParams.writeInstallProperties(installParams);
			
            // The installer class is whatever the caller put under "installer"; a value that is
            // not a Class fails the cast.
            SchemaSetup.install(installParams, (Class<?>) values.get("installer"), factory);
        }

    }

	
	private List<String> getDBConfigNames (Configurations existing)
	{
		List<String> nameList = new ArrayList<String>();
        for (final String name : existing) 
        {
        	if (name.endsWith("_pu"))
        	{
        		// Because endsWith already passed, lastIndexOf finds the trailing suffix, so
        		// "a_pu_pu" yields "a_pu" and "apex_pu" yields "apex".
        		int ndx = name.lastIndexOf("_pu");
        		nameList.add(name.substring(0, ndx));
        	}
        }			
        return nameList;
	}

	
	/**
	 * Each connection key takes the configuration's value unless it is null or empty, and
	 * otherwise the defaults value. For example, a conf db.port of "" with a defaults db.port of
	 * "1521" puts "1521" into the map.
	 */
	public static void setInstallParamValues (Configurations existing, String confName, Map<String, String> installParams)
	{
        String puConfName = confName + "_pu";
        Configuration def = existing.get("defaults");
        Configuration conf = existing.get(confName);
        
        // Boolean.valueOf gives false for null or any text other than "true", ignoring case, so a
        // missing key means non-standalone.
        boolean isStandaloneMode = Boolean.valueOf((installParams.get("standalone.mode")));
        if (conf != null) 
        {                	
            // Needs a "defaults" configuration whenever one of these keys is blank in conf,
            // because def is dereferenced without a check.
            String value =  !NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) ? conf.get("db.hostname") : def.get("db.hostname");
            installParams.put("db.hostname", value);
            value =  !NullOrEmpty.nullOrEmpty(conf.get("db.port")) ? conf.get("db.port") : def.get("db.port");
            installParams.put("db.port", value);
            value =  !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) ? conf.get("db.servicename") : def.get("db.servicename");
            installParams.put("db.servicename", value);
            value =  !NullOrEmpty.nullOrEmpty(conf.get("db.sid")) ? conf.get("db.sid") : def.get("db.sid");
            installParams.put("db.sid", value);
            // check whether static resources should be installed
            if (isStandaloneMode)
            {
            	String dbUsername = conf.get("db.username");
            	// Static resources are installed only when this configuration connects as
            	// APEX_PUBLIC_USER, compared case-insensitively; any other or missing username
            	// skips them.
            	if (dbUsername != null && dbUsername.equalsIgnoreCase(APEX_PUBLIC_USER))
            		installParams.put("standalone.skip.static.resources", "false"); 
            	else
            		installParams.put("standalone.skip.static.resources", "true"); 
            	
            }  
		} 
		else 
		{
        	// With no configuration of its own, every connection value comes from defaults, and
        	// standalone mode always skips static resources.
        	installParams.put("db.hostname", def.get("db.hostname"));
        	installParams.put("db.port", def.get("db.port"));
        	installParams.put("db.servicename", def.get("db.servicename"));
        	installParams.put("db.sid", def.get("db.sid"));
        	if (isStandaloneMode)
        		installParams.put("standalone.skip.static.resources", "true");             	        	
		}
        
        // The "_pu" configuration is looked up without a null check; names from getDBConfigNames
        // always have one.
        installParams.put("user.name.public", existing.get(puConfName).get("db.username"));
        installParams.put("user.public.password", existing.get(puConfName).get("db.password"));
	}
	
	
	/**
	 * Uses the same fallback as setInstallParamValues. A non-empty service name wins and is
	 * formatted with DB_CONN_INFO1; otherwise the SID, which may be null, goes into DB_CONN_INFO2.
	 */
	public static String getDBConnInfo (Configurations existing, String confName)
	{

		String connInfo = null;

        Configuration def = existing.get("defaults");
        Configuration conf = existing.get(confName);
        String host = null, port = null, serviceName = null, sid = null;
        if (conf != null) 
        {                	
            host =  !NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) ? conf.get("db.hostname") : def.get("db.hostname");
            port =  !NullOrEmpty.nullOrEmpty(conf.get("db.port")) ? conf.get("db.port") : def.get("db.port");
            serviceName =  !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) ? conf.get("db.servicename") : def.get("db.servicename");
            sid =  !NullOrEmpty.nullOrEmpty(conf.get("db.sid")) ? conf.get("db.sid") : def.get("db.sid");
		} 
		else 
		{
            host = def.get("db.hostname");
            port = def.get("db.port");
            serviceName = def.get("db.servicename");
            sid = def.get("db.sid");
		}
        
        if (!NullOrEmpty.nullOrEmpty(serviceName))
        {
        	connInfo = SetupMessages.format("DB_CONN_INFO1", host, port, serviceName);
        }
        else
        {
        	connInfo = SetupMessages.format("DB_CONN_INFO2", host, port, sid);        	
        }        
                
        return connInfo;
	}

    /**
     * Used by execute to print each configuration's heading to the console.
     */
    private static final Log LOG = Log.get(VerifySchema.class);
}

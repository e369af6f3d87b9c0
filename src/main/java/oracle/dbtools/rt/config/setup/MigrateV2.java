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
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(name = "migrateV2", description = @TranslatableText(type=SetupMessages.class, id=""), documented = false)
public class MigrateV2  implements CommandProvider {
	
	@Inject
	MigrateV2(MutableConfigurations confs, @Named("war") File war, Factory factory)
	{
		this.confs = confs;
		this.war = war;
		this.factory = factory;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		
		//
		// We can only migrate to V2 if there are at least two config files
		//
		Configurations existing = confs;
		
		int totalConfigs = Iterables.size(existing);
        
		// determine whether an _pu file exists
        // if it does then there must have been a previous setup / migration
        // so don't attempt to run it again.
        if (totalConfigs >= 2) {
            // check for the _pu file
            boolean pu_file_exists = false;
            for (String name : existing) {
                if (name.endsWith("_pu")) {
                    pu_file_exists = true;
                    break;
                }
            }
            if (!pu_file_exists)
                // if no _pu file is found then the migration to 
                // 2.0 hasn't been run so go ahead.
                migrate(values);
        }
        else
			throw new Exception("Invalid number of config files, total configs=" + totalConfigs);
	}
				
	private void migrate(Map<String, Object> values) throws Exception {

		boolean preserveParamFile = false;
		if( values.get("preserveParamFile") != null ) {
			preserveParamFile = (boolean)values.get("preserveParamFile");
		}

		Map<String, String> installParams = InstallParams.getInstallParameters(war, (String)values.get("installtype"), 
				(String)values.get("paramfile"), (String)values.get("logDir"));
		if (installParams == null)
			throw new Exception(SetupMessages.getString("ERR_INSTALL_PARAMS"));
		
		if (InstallParams.simpleInstall(installParams)) {
			resetOrdsPublicPwd = NullOrEmpty.nullOrEmpty(installParams.get("user.public.password"));
			resetSysUser = NullOrEmpty.nullOrEmpty(installParams.get("sys.user"));
			resetSysdbaPwd = NullOrEmpty.nullOrEmpty(installParams.get("sys.password"));
		} else {
			resetOrdsPublicPwd = true;
			resetSysUser = true;
			resetSysdbaPwd = true;
		}

		Console console = System.console();
		LOG.info(SetupMessages.format("MIGRATE_V2", installParams.get("product.name")));
		
		//
		// First, distribute values to configurations
		//
		
		// Add defaults configuration; this should always be present, because 'defaults' is the base used by all other configurations
		Configurations existing = confs;
		ConfigurationsBuilder cb = ConfigurationsBuilder.builder(existing);
		ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
		cb.configuration("defaults", defaults.build());
		
		// Add all other configs
		for (String name : existing) {
			if (!name.equals("defaults"))
				cb.configuration(name,  ConfigurationBuilder.builder(defaults, existing, name).build());
		}
		
		Configurations currConfigs = cb.build();
		
		Configurations fullConfigs = currConfigs;
		
		// Now run the migration on every configuration except defaults and the _al and _rt configurations.
		for (String confName : existing) {
			if (!confName.equals("defaults") && !confName.endsWith("_al") && !confName.endsWith("_rt")) {
				// Display db connection info
				String connInfo = VerifySchema.getDBConnInfo(fullConfigs, confName);
				LOG.console("\n" + SetupMessages.format("INFO_MIGRATE_CONFIG2", confName, connInfo) + "\n");
				
				fullConfigs = Setup.restfulServicesConf(console, currConfigs, confName, installParams);
				currConfigs = fullConfigs;
				// Get install param only for case where rest.services.ords.add was true
				boolean isInstallSchema = Boolean.valueOf(installParams.get("rest.services.ords.add"));
				if (isInstallSchema) {
					VerifySchema.setInstallParamValues(fullConfigs, confName, installParams);
					SchemaSetup.schemaParams(console, war, installParams);
					if (!preserveParamFile) {
						InstallParams.writeInstallProperties(installParams);	
					}
					// schema install
					try { 
						SchemaSetup.install(installParams, (Class) values.get("installer"), factory);
					} catch (Exception e) {
						LOG.warning(e.getLocalizedMessage());
					}
					// reset the sys user, sys password and public user password values of the install params map
			        resetParamValues(installParams);
				} 
			} 
		}
		
		confs.update(fullConfigs);		
	}

    /**
     * Clears the sys user, sys password and public user password values that are flagged for reset.
     * @param params the install parameters
     */
    private void resetParamValues(Map<String, String> params) {
        if (params != null) {
            // reset the sysuser value
            if (resetSysUser)
                params.put("sys.user", null);
            if (resetSysdbaPwd)
                params.put("sys.password", null);
            if (resetOrdsPublicPwd)
                params.put("user.public.password", null);
        }

    }

	private final MutableConfigurations confs;
	private final Factory factory;
	private final File war;
	private boolean resetOrdsPublicPwd;
	private boolean resetSysUser;
	private boolean resetSysdbaPwd;
	
	private static final Log LOG = Log.get(MigrateV2.class);
}

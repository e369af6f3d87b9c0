/*
 * Moves settings from a flat properties set whose keys carry an "apex." prefix into the "defaults"
 * and "apex" configurations, and returns a new configuration set built on top of the existing one.
 * The File overload loads the properties and delegates to the Properties overload, and returns
 * null when the file is absent. The Properties overload strips the prefix from each key, except
 * the keys listed in KEEP_APEX_PREFIX. It then routes db.username to "apex" and every other key to
 * "defaults".
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.SortedProperties;

abstract class ApexConfig {
	
	private ApexConfig() {}
	
	static Configurations migrate(File apexConfig, Configurations confs) throws IOException {
		if (apexConfig.exists()) {
			SortedProperties oldProps = new SortedProperties();
			ConfigFiles.load(oldProps, apexConfig);
			return migrate(oldProps, confs);
		}
		else
			return null;
	}
	
	static Configurations migrate(Properties apexConfig, Configurations confs) {
		if (apexConfig == null) return null;
		
		// The defaults builder comes first because the "apex" builder pushes its values into it or
		// compares them against it. Both builders are seeded with their existing entries before
		// any migrated key is added.
		ConfigurationBuilder defaults = ConfigurationBuilder.defaults(confs);
		
		ConfigurationBuilder apex = ConfigurationBuilder.builder(defaults, confs, "apex");
		
		Iterator<?> names = apexConfig.keySet().iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			String value = apexConfig.getProperty(name);
			String newName;
			// For example, "apex.db.username" becomes "db.username" and goes to the apex builder,
			// while "apex.log.enable" keeps its full name and lands in defaults.
			if (KEEP_APEX_PREFIX.contains(name))
				newName = name;
			else
				newName = name.substring(OLD_PREFIX.length());
			
			if ("db.username".equals(newName))
				apex.add(newName, value);
			else
				defaults.add(newName, value);
		}
		
		ConfigurationsBuilder updatedConfs = ConfigurationsBuilder.builder(confs);
		updatedConfs.configuration("defaults", defaults.build());
		updatedConfs.configuration("apex", apex.build());
		
		return updatedConfs.build();
	}
	
	private static final List<String> KEEP_APEX_PREFIX = Arrays.asList("apex.docTable", "apex.excel2collection", "apex.excel2collection.name", "apex.excel2collection.onecollection", "apex.excelcollection.useSheetName", "apex.log.enable", "apex.log.procedure", "apex.extensions");
	private static final String OLD_PREFIX = "apex.";
}

/*
 * Merges every property from a user-supplied file into one stored configuration file and encodes
 * password values on the way. The target comes from the lower-cased "conf" option, which defaults
 * to "defaults". defaults.xml sits directly in the conf folder, while any other name lives under
 * its "conf/" subfolder. Incoming keys overwrite the loaded entries and the result is saved to the
 * same file. A missing input file only logs an error.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
		name = "set-properties",
		description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTIES_DESCRIPTION"),
		options = @Option(name = "conf", description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTIES_CONF_OPTION")),
		arguments = @Argument(name = "path", description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTIES_PROP_FILE")))
public class SetProperties implements CommandProvider {

	@Inject
	SetProperties(@Named("conf-folder") File conf) {
		this.conf = conf;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		String confName = (String)values.get("conf");
		if (confName == null)
			confName = "defaults";
		confName = confName.toLowerCase();

		String path = (String)values.get("path");
		File propsFile = Files.file(path);
		
		if (propsFile.exists()) {
			File confFolder = Files.file(conf, "conf/"); 
			File existingFile = Files.file(confFolder, confName + ".xml");
			if ("defaults".equals(confName))
				existingFile = Files.file(conf, confName + ".xml");
			Properties existing = new SortedProperties();
			ConfigFiles.load(existing, existingFile);
			
			Properties props = new SortedProperties();
			ConfigFiles.load(props, propsFile);
			
			for (String name : Iterables.transform(props.keySet(), Iterators.AS_STRING)) {
				String value = props.getProperty(name);
				// A value that already starts with "@" is taken as encoded and kept. Otherwise a
				// leading "!" is dropped first; for example, "!secret" becomes "@" followed by
				// Passwords.goingOut("secret").
				if (isPassword(name) && !value.startsWith("@")) {
					if (value.startsWith("!"))
						value = value.substring(1);
					value = "@" + Passwords.goingOut(value);
				}
				existing.put(name, value);
			}
			
			ConfigFiles.save(existing, existingFile);
			// Only the key names are logged, never the values.
			LOG.info("Modified: " + existingFile.getAbsolutePath() + ", updated properties: " + Iterables.join(props.keySet(), ", "));
			
		} else {
			LOG.severe(new FileNotFoundException(path));
		}
	}

	// The suffix check is case-sensitive: "db.password" matches, but "db.Password" is stored
	// unencoded.
	private static boolean isPassword(String name) {
		return name.endsWith(".password");
	}
	
	private final File conf;
	private static final Log LOG = Log.get(SetProperties.class);
}

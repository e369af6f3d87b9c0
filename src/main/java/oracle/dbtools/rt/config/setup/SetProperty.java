/*
 * Sets one named property in a stored configuration file from the command line. The target file is
 * chosen the same way as in set-properties. The lower-cased "conf" option defaults to "defaults",
 * whose file sits directly in the conf folder, while any other configuration lives under "conf/".
 * Any name containing "password" in any case is refused with a message that points to
 * set-properties, so every value this command stores is kept as given.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
		name = "set-property",
		description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTY_DESCRIPTION"),
		options = @Option(name = "conf", description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTY_CONF_OPTION")),
		arguments = {@Argument(name = "name", description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTY_NAME")),
								@Argument(name = "value", description = @TranslatableText(type=SetupMessages.class, id="SET_PROPERTY_VALUE"))})
public class SetProperty implements CommandProvider {

	@Inject
	SetProperty(@Named("conf-folder") File conf) {
		this.conf = conf;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		String confName = (String)values.get("conf");
		if (confName == null)
			confName = "defaults";
		confName = confName.toLowerCase();

		String name = (String)values.get("name");
		// The check lower-cases the name first, so "db.Password" and "passwordHint" are both
		// refused.
		boolean isPassword = name.toLowerCase().indexOf("password") != -1;
		if (isPassword) {
			LOG.severe(NO_PASSWORD.toString());
			return;
		}
		String value = (String)values.get("value");
		
		File confFolder = Files.file(conf, "conf/"); 
		File existingFile = Files.file(confFolder, confName + ".xml");
		if ("defaults".equals(confName))
			existingFile = Files.file(conf, confName + ".xml");
		Properties existing = new SortedProperties();
		ConfigFiles.load(existing, existingFile);
		
		// Replaces any earlier value for this name. Because Properties is a Hashtable, a null name
		// or value makes put throw NullPointerException, so nothing is saved in that case.
		existing.put(name, value);
		
		ConfigFiles.save(existing, existingFile);
		// password values are masked in the log
		LOG.info("Modified: " + existingFile.getAbsolutePath() + ", settting: " + name + " = " + (isPassword ? "********" : value));

	}

	private final File conf;
	private static final Log LOG = Log.get(SetProperty.class);
	// The message refers the user to the "set-properties" command for password values.
	private static final Translatable NO_PASSWORD = new TranslatableMessage(SetupMessages.class, "SET_PROPERTY_NO_PASSWORD", "", "set-properties");
}

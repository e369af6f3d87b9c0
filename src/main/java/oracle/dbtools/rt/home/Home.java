/*
 * Exposes the configuration folder as the service's home directory, fetching it from the shared
 * ConfigurationFolder singleton on every call.
 */
package oracle.dbtools.rt.home;

import java.io.File;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.model.Service;

/**
 * Represents a home directory location.
 */
@Service
public class Home {

	/**
	 * Returns the home for this instance.
	 * 
	 * @return The home for this instance.
	 */
	public File home() {
		return ConfigurationFolder.INSTANCE.getFolder();
	}
}

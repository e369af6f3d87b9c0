package oracle.dbtools.rt.config.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.config.ConfigurationBase;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MaybeEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;

class ConfigurationBuilder implements MaybeEmpty {
	
	enum State {
		DEFAULTS,  // Special state for defaults configuration
		PUSH_TO_DEFAULTS, // Values are added to defaults unless they are unique to this configuration
		NORMAL,    // Values are added normally (i.e., only if they differ from default) 
   }
	
	static ConfigurationBuilder defaults(Configurations existing) {
		ConfigurationBuilder builder = new ConfigurationBuilder(State.DEFAULTS, null);
		
		String confName = "defaults";
		existingConf(existing, builder, confName);		
		
		return builder;
	}
		
	private static void existingConf(Configurations existing, ConfigurationBuilder builder, String confName) {
		Configuration existingConf = existing.get(confName);
		if (existingConf != null) {
			for (String name : existingConf.propertyNames())
				builder.add(name, existingConf.get(name));
		}
	}

	static ConfigurationBuilder builder(ConfigurationBuilder defaults, Configurations existing, String name) {
		boolean noExistingConfs = Iterables.size(existing) <= 1;
		
		// If there are no other configs and this is not an _al, _rt or _pu config,
		// then assume that it's a V2 config and add new keys to defaults, rather than storing new keys with this config.
		ConfigurationBuilder.State state;
		if (noExistingConfs && !name.endsWith("_al") && !name.endsWith("_rt") && !name.endsWith("_pu"))
			state = ConfigurationBuilder.State.PUSH_TO_DEFAULTS;
		else
			state = ConfigurationBuilder.State.NORMAL;
		
		ConfigurationBuilder builder = new ConfigurationBuilder(state, defaults);
		existingConf(existing, builder, name);
		return builder;
	}
	
	private ConfigurationBuilder(State state, ConfigurationBuilder defaults) {
		this.state = state;
		this.defaults = defaults;		
	}

	ConfigurationBuilder add(String name, String value) {
		switch (state) {
		case DEFAULTS:
			values.put(name, value);
			break;
		case PUSH_TO_DEFAULTS:
			// Never store the db.username or db.password keys in defaults
			if ("db.username".equals(name) || "db.password".equals(name))
				values.put(name, value);
			else
				defaults.add(name, value); 
			break;
		case NORMAL:
			String defaultValue = defaults.get(name);
			if (!value.equals(defaultValue))
				values.put(name, value);
			break;
		}
		
		return this;
	}
	
	private String get(String name) {
		return values.get(name);
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	Configuration build() {
		
		return new ConfigurationBase() {
			
			@Override
			protected AssociativeArray<String, String> values() {
				return AssociativeArrays.fromMap(values);
			}

			@Override
			public Iterable<String> propertyNames() {
				return values.keySet();
			}			
		};
	}
	
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final ConfigurationBuilder defaults;
	private final State state;

}

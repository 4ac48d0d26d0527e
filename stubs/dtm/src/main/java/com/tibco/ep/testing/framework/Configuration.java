// Stand-in for the host platform's testing-framework configuration API: the node configurations a test has
// loaded. A configuration file is HOCON with name, version, type and a configuration object whose members are
// configuration objects, each named by the simple class name of its type in the package the type names. Single
// node: a loaded configuration is validated and activated at once (its Java engine settings apply, and
// the configuration notifiers of its type put it into effect) until it is removed.
package com.tibco.ep.testing.framework;

import com.kabira.platform.SharedMemory;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationNotifier;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Configuration {
	private static final List<Version> LOADED = new CopyOnWriteArrayList<>();

	static {
		// the node comes up (names this engine, gives it a data area) before a configuration loads
		SharedMemory.nodeName();
	}

	private Configuration() {
	}

	/** The configurations loaded in this node, oldest first. */
	public static List<Version> getLoadedConfigurations() {
		return Collections.unmodifiableList(LOADED);
	}

	/** Loads, validates and activates the configuration in the HOCON file. */
	public static Version load(String fileName) throws ValidationException {
		Version version;
		try {
			Config file = ConfigFactory.parseFile(new File(fileName)).resolve();
			version = new Version(file.getString("name"), file.getString("type"), file.getString("version"));
			for (Map.Entry<String, ConfigValue> e : file.getObject("configuration").entrySet()) {
				Class<?> type = Class.forName(version.groupKindId + "." + e.getKey());
				if (!(e.getValue() instanceof ConfigObject)
						|| !com.tibco.ep.dtm.configuration.hocon.parser.Configuration.class.isAssignableFrom(type)) {
					throw new ValidationException(fileName + ": " + e.getKey() + " is no configuration object");
				}
				com.tibco.ep.dtm.configuration.hocon.parser.Configuration.fromObject((ConfigObject) e.getValue(),
						type.asSubclass(com.tibco.ep.dtm.configuration.hocon.parser.Configuration.class), version);
			}
		} catch (ConfigException e) {
			throw new ValidationException(fileName + ": " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new ValidationException(fileName + ": unknown configuration type " + e.getMessage(), e);
		}
		try {
			ConfigurationNotifier.activate(version);
		} catch (ConfigurationException e) {
			throw new ValidationException(fileName + ": " + e.getMessage(), e);
		}
		for (com.kabira.platform.switchconfig.Config c : version.getConfigs()) {
			if (c instanceof JavaEngine) {
				((JavaEngine) c).activate();
			}
		}
		LOADED.add(version);
		return version;
	}

	/** Deactivates and removes a loaded configuration. */
	public static void remove(Version version) {
		LOADED.remove(version);
		ConfigurationNotifier.deactivate(version);
		for (com.kabira.platform.switchconfig.Config c : version.getConfigs()) {
			if (c instanceof JavaEngine) {
				((JavaEngine) c).deactivate();
			}
		}
	}
}

// Stand-in for the host platform's configuration notifiers: the code of a configuration type that
// checks each configuration of the type before the node activates it, and puts it into and out of
// effect. A notifier is told of the configurations whose type is the name of its own package. The
// notifiers on the class path are listed, one class name a line, in the resource NOTIFIERS; the node
// creates one of each (no-argument constructor) the first time it needs them.
package com.kabira.platform.switchconfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ConfigurationNotifier {
	public static final String NOTIFIERS = "META-INF/com.kabira.platform.switchconfig.ConfigurationNotifier";

	private static List<ConfigurationNotifier> notifiers;

	/** Refuses a configuration that cannot be activated, saying why. */
	protected abstract void validateActivate(Version activating) throws ConfigurationException;

	protected abstract void activated(Version activated);

	protected abstract void deactivated(Version deactivated);

	/** The notifiers told of configurations of {@code type}. */
	public static synchronized List<ConfigurationNotifier> forType(String type) {
		if (notifiers == null) {
			notifiers = load();
		}
		List<ConfigurationNotifier> result = new ArrayList<>();
		for (ConfigurationNotifier n : notifiers) {
			if (n.getClass().getPackage().getName().equals(type)) {
				result.add(n);
			}
		}
		return result;
	}

	/** Validates then activates {@code version} with the notifiers of its type. */
	public static void activate(Version version) throws ConfigurationException {
		List<ConfigurationNotifier> typeNotifiers = forType(version.groupKindId);
		for (ConfigurationNotifier n : typeNotifiers) {
			n.validateActivate(version);
		}
		for (ConfigurationNotifier n : typeNotifiers) {
			n.activated(version);
		}
	}

	/** Takes {@code version} out of effect with the notifiers of its type. */
	public static void deactivate(Version version) {
		for (ConfigurationNotifier n : forType(version.groupKindId)) {
			n.deactivated(version);
		}
	}

	private static List<ConfigurationNotifier> load() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		List<ConfigurationNotifier> result = new ArrayList<>();
		try {
			for (URL url : Collections.list(loader.getResources(NOTIFIERS))) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						String name = line.trim();
						if (!name.isEmpty() && !name.startsWith("#")) {
							Constructor<?> c = Class.forName(name, true, loader).getDeclaredConstructor();
							c.setAccessible(true);
							result.add((ConfigurationNotifier) c.newInstance());
						}
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load the configuration notifiers: " + e.getMessage(), e);
		}
		return result;
	}
}

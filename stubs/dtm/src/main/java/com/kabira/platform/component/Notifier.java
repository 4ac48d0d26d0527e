// Stand-in for the host platform's component notifier: told, in order, as this engine loads its
// configuration and applications and as it unloads them. The engine's start and stop drive the
// steps through the static methods.
package com.kabira.platform.component;

import com.kabira.platform.SharedMemory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Notifier {
	static {
		// the node comes up before the listed components read its facts in their static initializers
		SharedMemory.nodeName();
	}

	private static final List<Notifier> NOTIFIERS = new CopyOnWriteArrayList<>();

	protected Notifier() {
		NOTIFIERS.add(this);
	}

	protected void preConfigurationInitialize() throws ComponentException {
		// a component with nothing to prepare leaves this as it is
	}

	protected void postConfigurationInitialize() {
		// a component with nothing to start after configuration leaves this as it is
	}

	protected void postApplicationConfigurationInitialize() {
		// a component with nothing to start after the applications leaves this as it is
	}

	protected void preConfigurationTerminate() {
		// a component with nothing to stop first leaves this as it is
	}

	protected void postConfigurationTerminate() {
		// a component with nothing to clean up leaves this as it is
	}

	/**
	 * Resource listing, one class name a line, the notifiers of the components on the class path;
	 * the engine creates one of each (no-argument constructor) when it starts.
	 */
	public static final String COMPONENTS = "META-INF/com.kabira.platform.component.Notifier";

	/**
	 * Engine start: the listed component notifiers are created, then told that the configuration is
	 * about to load, then has loaded, then the applications have.
	 */
	public static void initialize() throws ComponentException {
		loadComponents();
		for (Notifier n : NOTIFIERS) {
			n.preConfigurationInitialize();
		}
		for (Notifier n : NOTIFIERS) {
			n.postConfigurationInitialize();
		}
		for (Notifier n : NOTIFIERS) {
			n.postApplicationConfigurationInitialize();
		}
	}

	private static void loadComponents() throws ComponentException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			for (URL url : Collections.list(loader.getResources(COMPONENTS))) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						String name = line.trim();
						if (name.isEmpty() || name.startsWith("#") || NOTIFIERS.stream().anyMatch(n -> n.getClass().getName().equals(name))) {
							continue;
						}
						Constructor<?> c = Class.forName(name, true, loader).getDeclaredConstructor();
						c.setAccessible(true);
						c.newInstance();
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new ComponentException("Cannot load the component notifiers: " + e.getMessage(), e);
		}
	}

	/** Engine stop. */
	public static void terminate() {
		for (Notifier n : NOTIFIERS) {
			n.preConfigurationTerminate();
		}
		for (Notifier n : NOTIFIERS) {
			n.postConfigurationTerminate();
		}
		NOTIFIERS.clear();
	}
}

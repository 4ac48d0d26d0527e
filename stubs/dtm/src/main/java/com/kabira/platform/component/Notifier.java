// Stand-in for the host platform's component notifier: told, in order, as this engine loads its
// configuration and applications and as it unloads them. The engine's start and stop drive the
// steps through the static methods.
package com.kabira.platform.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Notifier {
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

	/** Engine start: the configuration is about to load, then has loaded, then the applications. */
	public static void initialize() throws ComponentException {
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

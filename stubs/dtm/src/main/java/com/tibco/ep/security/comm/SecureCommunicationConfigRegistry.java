// Stand-in for the host platform's registry of the active secure communication profiles, by name.
package com.tibco.ep.security.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecureCommunicationConfigRegistry {
	private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

	private final Map<String, SecureCommunicationConfig> configs = new ConcurrentHashMap<>();

	private SecureCommunicationConfigRegistry() {
	}

	public static SecureCommunicationConfigRegistry getInstance() {
		return INSTANCE;
	}

	public void register(SecureCommunicationConfig config) {
		configs.put(config.getName(), config);
	}

	public void unregister(String name) {
		configs.remove(name);
	}

	/** The server profile of this name, or null. */
	public SecureCommunicationServerConfig getServerConfig(String name) {
		SecureCommunicationConfig c = configs.get(name);
		return c instanceof SecureCommunicationServerConfig ? (SecureCommunicationServerConfig) c : null;
	}

	/** The client profile of this name, or null. */
	public SecureCommunicationClientConfig getClientConfig(String name) {
		SecureCommunicationConfig c = configs.get(name);
		return c instanceof SecureCommunicationClientConfig ? (SecureCommunicationClientConfig) c : null;
	}
}

// Stand-in for the host platform's registry of configured secure communication profiles.
package com.tibco.ep.dtm.configuration.security;

public final class SecureCommunicationProfileRegistry extends ReferenceRegistry {
	private static final SecureCommunicationProfileRegistry INSTANCE = new SecureCommunicationProfileRegistry();

	private SecureCommunicationProfileRegistry() {
		super("Secure communication profile");
	}

	public static SecureCommunicationProfileRegistry getInstance() {
		return INSTANCE;
	}
}

// Stand-in for the host platform's registry of configured authentication realms.
package com.tibco.ep.dtm.configuration.security;

public final class AuthenticationRealmRegistry extends ReferenceRegistry {
	private static final AuthenticationRealmRegistry INSTANCE = new AuthenticationRealmRegistry();

	private AuthenticationRealmRegistry() {
		super("Authentication realm");
	}

	public static AuthenticationRealmRegistry getInstance() {
		return INSTANCE;
	}
}

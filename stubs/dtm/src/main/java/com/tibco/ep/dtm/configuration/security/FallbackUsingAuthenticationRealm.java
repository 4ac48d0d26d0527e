// Stand-in for the host platform's base of realm configuration types that fall back to another
// (password) realm: the fallback realm must exist.
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

public abstract class FallbackUsingAuthenticationRealm extends Configuration implements FallbackUsingRealmConfig {
	@Mandatory
	String name;
	@Mandatory
	String fallbackAuthenticationRealmName;
	boolean requireTrustedHostMembership;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFallbackAuthenticationRealm() {
		return fallbackAuthenticationRealmName;
	}

	@Override
	public boolean isRequireTrustedHostMembership() {
		return requireTrustedHostMembership;
	}

	void runtimeValidateActivate(Version activating) throws ConfigurationException {
		if (name == null || name.trim().isEmpty()) {
			throw new ConfigurationException("An authentication realm needs a name");
		}
		if (name.equals(fallbackAuthenticationRealmName)) {
			throw new ConfigurationException("Realm " + name + " cannot be its own fallback realm");
		}
		AuthenticationRealmRegistry.getInstance().checkIsReferenceable(fallbackAuthenticationRealmName);
	}

	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException {
		runtimeValidateActivate(activating);
	}

	void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException {
		AuthenticationRealmRegistry.getInstance().checkNotReferenced(name);
	}
}

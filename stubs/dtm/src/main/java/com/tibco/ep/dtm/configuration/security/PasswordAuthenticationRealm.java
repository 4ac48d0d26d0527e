// Stand-in for the host platform's base of password authentication realm configuration types.
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

public abstract class PasswordAuthenticationRealm extends Configuration {
	@Mandatory
	String name;

	public String getName() {
		return name;
	}

	void runtimeValidateActivate(Version activating) throws ConfigurationException {
		if (name == null || name.trim().isEmpty()) {
			throw new ConfigurationException("An authentication realm needs a name");
		}
	}

	void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException {
		runtimeValidateActivate(activating);
	}

	void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException {
		AuthenticationRealmRegistry.getInstance().checkNotReferenced(name);
	}
}

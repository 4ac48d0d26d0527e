// Stand-in for the host platform's local realm user configuration type.
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.util.Arrays;
import java.util.Objects;

public class Principal extends Configuration implements PrincipalConfig {
	@Mandatory
	String userName;
	String password;
	String[] roles = new String[0];

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String[] getRoles() {
		return roles.clone();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Principal)) {
			return false;
		}
		Principal p = (Principal) other;
		return Objects.equals(userName, p.userName) && Objects.equals(password, p.password) && Arrays.equals(roles, p.roles);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userName, password, Arrays.hashCode(roles));
	}
}

// Stand-in for the host platform's local realm user: name, password and roles.
package com.tibco.ep.security.dtm.realm.local;

public interface PrincipalConfig {
	String getUserName();

	String getPassword();

	String[] getRoles();
}

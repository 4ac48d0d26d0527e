// Stand-in for the host platform's privilege setting: a privilege on a resource.
package com.tibco.ep.security.realm;

public interface PrivilegeConfig {
	String getPrivilege();

	String getResource();
}

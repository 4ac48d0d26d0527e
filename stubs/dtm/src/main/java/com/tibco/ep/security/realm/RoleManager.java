// Stand-in for the host platform's role manager: the permissions each role grants.
package com.tibco.ep.security.realm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;

public class RoleManager {
	/** The privilege to run any administration command. */
	public static final String ADMIN_PRIVILEGE = "AdminRunCommand";

	private final Map<String, Set<Permission>> roles = new ConcurrentHashMap<>();

	public RoleManager() {
	}

	/**
	 * Grants {@code role} the privileges, each "privilege" or "privilege:resource"; the
	 * administration privilege (ADMIN_PRIVILEGE) grants every action.
	 */
	public void addPrivileges(String role, Iterable<PrivilegeConfig> privileges) {
		Set<Permission> perms = roles.computeIfAbsent(role, r -> ConcurrentHashMap.newKeySet());
		for (PrivilegeConfig p : privileges) {
			String resource = p.getResource();
			perms.add(new WildcardPermission(ADMIN_PRIVILEGE.equals(p.getPrivilege()) ? "*"
					: resource == null || resource.isEmpty() ? p.getPrivilege() : p.getPrivilege() + ":" + resource));
		}
	}

	public Set<Permission> getPermissionsForRole(String role) {
		Set<Permission> perms = roles.get(role);
		return perms == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(perms));
	}
}

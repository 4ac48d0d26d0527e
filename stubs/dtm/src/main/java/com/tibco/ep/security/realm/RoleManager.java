// Stand-in for the host platform's role manager: the permissions each role grants.
package com.tibco.ep.security.realm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.WildcardPermission;

public class RoleManager {
	/** The privilege to run any administration command. */
	public static final String ADMIN_PRIVILEGE = "AdminRunCommand";

	/** Each grant of a permission once, so one granted by two mappings stays until both are removed. */
	private final Map<String, List<Permission>> roles = new ConcurrentHashMap<>();

	public RoleManager() {
	}

	/**
	 * Grants {@code role} the privileges, each "privilege" or "privilege:resource"; the
	 * administration privilege (ADMIN_PRIVILEGE) grants every action.
	 */
	public void addPrivileges(String role, Iterable<PrivilegeConfig> privileges) {
		List<Permission> perms = roles.computeIfAbsent(role, r -> new CopyOnWriteArrayList<>());
		for (PrivilegeConfig p : privileges) {
			perms.add(permission(p));
		}
	}

	/** Takes back one grant of each of the privileges that addPrivileges gave {@code role}. */
	public void removePrivileges(String role, Iterable<PrivilegeConfig> privileges) {
		List<Permission> perms = roles.get(role);
		if (perms != null) {
			for (PrivilegeConfig p : privileges) {
				perms.remove(permission(p));
			}
		}
	}

	private static Permission permission(PrivilegeConfig p) {
		String resource = p.getResource();
		return new WildcardPermission(ADMIN_PRIVILEGE.equals(p.getPrivilege()) ? "*"
				: resource == null || resource.isEmpty() ? p.getPrivilege() : p.getPrivilege() + ":" + resource);
	}

	public Set<Permission> getPermissionsForRole(String role) {
		List<Permission> perms = roles.get(role);
		return perms == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(perms));
	}
}

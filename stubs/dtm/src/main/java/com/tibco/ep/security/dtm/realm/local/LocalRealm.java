// Stand-in for the host platform's local authentication realm: a Shiro realm whose users, with
// their passwords and roles, come from its configuration. A user authenticates with name and
// password; the role manager says what each role may do. Its HTTP filter asks for basic
// authentication.
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;

public class LocalRealm extends AuthorizingRealm implements ConfigManagedRealm {
	private final Map<String, PrincipalConfig> principals = new ConcurrentHashMap<>();

	public LocalRealm() {
		setAuthenticationTokenClass(UsernamePasswordToken.class);
	}

	@Override
	public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) {
		setName(realmConfig.getName());
		loadPrincipals(realmConfig);
		setRolePermissionResolver(roleManager::getPermissionsForRole);
		super.init();
	}

	@Override
	public void update(RealmConfig realmConfig) {
		principals.clear();
		loadPrincipals(realmConfig);
	}

	private void loadPrincipals(RealmConfig realmConfig) {
		for (PrincipalConfig p : ((LocalRealmConfig) realmConfig).getInitialPrincipals()) {
			principals.put(p.getUserName(), p);
		}
	}

	@Override
	public void deinit(RealmConfig realmConfig) {
		principals.clear();
	}

	@Override
	public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) {
		return new BasicHttpAuthenticationFilter();
	}

	/** The user's account, or null for a user this realm does not know. */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
		String user = ((UsernamePasswordToken) token).getUsername();
		PrincipalConfig p = user == null ? null : principals.get(user);
		return p == null ? null : new SimpleAuthenticationInfo(p.getUserName(),
				MasterSecretManager.getInstance().decryptIfNeeded(p.getPassword()), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
		PrincipalConfig p = principals.get(String.valueOf(principalCollection.getPrimaryPrincipal()));
		return new SimpleAuthorizationInfo(p == null ? new HashSet<>() : new HashSet<>(Arrays.asList(p.getRoles())));
	}
}

// Stand-in for the host platform's fallback-using realm: a Shiro realm that accepts users its own
// filter has already authenticated (unless the trusted hosts refuse their host) and hands everything
// else (password authentication, roles, permissions) to a fallback realm named in its configuration
// and found in the ShiroRealmRegistry when the realm initializes.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public abstract class FallbackUsingRealm extends AuthorizingRealm {
	private TrustedHostsManager trustedHostsManager = new TrustedHostsManager();
	private boolean requireTrustedHostMembership;
	private String fallbackRealmName;
	private AuthorizingRealm fallbackRealm;

	protected FallbackUsingRealm() {
		setAuthenticationTokenClass(UsernamePasswordToken.class);
		// credentials were checked by the filter that made a pre-authenticated token, or by the
		// fallback realm
		setCredentialsMatcher(new AllowAllCredentialsMatcher());
	}

	public void setTrustedHostsManager(TrustedHostsManager trustedHostsManager) {
		this.trustedHostsManager = trustedHostsManager;
	}

	public TrustedHostsManager getTrustedHostsManager() {
		return trustedHostsManager;
	}

	public void setRequireTrustedHostMembership(boolean require) {
		this.requireTrustedHostMembership = require;
	}

	public boolean isRequireTrustedHostMembership() {
		return requireTrustedHostMembership;
	}

	/** Names the fallback realm; it is looked up when the realm initializes. */
	public void setFallbackAuthenticationRealm(String realmName) {
		this.fallbackRealmName = realmName;
		this.fallbackRealm = null;
	}

	public AuthorizingRealm getFallbackAuthenticationRealm() {
		return fallbackRealm;
	}

	@Override
	protected void onInit() {
		super.onInit();
		if (fallbackRealmName != null) {
			fallbackRealm = ShiroRealmRegistry.getInstance().getRealm(fallbackRealmName);
			if (fallbackRealm == null) {
				throw new IllegalStateException("Fallback authentication realm " + fallbackRealmName + " of realm "
						+ getName() + " does not exist");
			}
		}
	}

	/**
	 * A pre-authenticated token is accepted as it is, unless its host is refused; any other token is
	 * authenticated by the fallback realm.
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
		TrustedHostsManager.TrustStatus status = trustedHostsManager.checkTrustStatus(requireTrustedHostMembership,
				false, true, upToken, getName());
		if (status == TrustedHostsManager.TrustStatus.REJECTED) {
			throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
		}
		if (token instanceof PreauthenticatedToken) {
			return new SimpleAuthenticationInfo(upToken.getUsername(), upToken.getCredentials(), getName());
		}
		if (fallbackRealm == null) {
			throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
		}
		return fallbackRealm.getAuthenticationInfo(token);
	}

	/** Roles and permissions come from the fallback realm (see isPermitted and hasRole). */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		return new SimpleAuthorizationInfo();
	}

	@Override
	public boolean isPermitted(PrincipalCollection principals, Permission permission) {
		return fallbackRealm != null && fallbackRealm.isPermitted(principals, permission);
	}

	@Override
	public boolean hasRole(PrincipalCollection principals, String role) {
		return fallbackRealm != null && fallbackRealm.hasRole(principals, role);
	}
}

/*
 * Realm that authenticates through OpenID Connect and keeps one OIDCAPI for its lifetime,
 * configured from an OIDCRealmConfig. init, update and deinit set up or tear down that OIDCAPI's
 * configuration. The onOIDC* and onGetProviders entry points hand requests to it. Every use of
 * oidcAPI here runs while holding its monitor, so configuration changes and these calls do not
 * interleave. getFilter gives the same OIDCAPI to each new OIDCAuthFilter, together with the
 * fallback realm's filter.
 */
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OIDCRealm extends FallbackUsingRealm implements ConfigManagedRealm {

	public static final String REALM_DESC = OIDCMessageBundle.OIDC_REALM_DESC;
	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCRealm.class);
	/**
	 * Final and created once, so it also serves as the lock object; update re-initialises it in
	 * place rather than replacing it.
	 */
	private final OIDCAPI oidcAPI = new OIDCAPI();
	private String intermediatePath;
	
	/**
	 * The fallback realm is set before super.init(), and the OIDC part is configured last.
	 * setRequireTrustedHostMembership is applied again after super.init(), so the configured value
	 * is the one in effect when init returns.
	 */
	@Override
	public void init(RealmConfig realmConfig,
			TrustedHostsManager trustedHostsManager, RoleManager roleManager) {
		assert (realmConfig != null) : MessageFormat.format(
				SecurityMessageBundle.SECURITY_NULL_VALUE,
				new Object[] { "realmConfig" });
		assert (trustedHostsManager != null) : MessageFormat.format(
				SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
		assert (realmConfig instanceof OIDCRealmConfig) : MessageFormat
				.format(SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE,
						new Object[] { OIDCRealmConfig.class.getName(),
								realmConfig.getClass().getName() });
		OIDCRealmConfig oidcRealmConfig = (OIDCRealmConfig) realmConfig;
		DEBUG_LOGGER.debug("initializing OIDC realm {}", realmConfig.getName());

		
		synchronized (oidcAPI) {
			setName(realmConfig.getName());
			
			// Set trusted hosts manager and whether trusted host membership is required
			setTrustedHostsManager(trustedHostsManager);
			setRequireTrustedHostMembership(oidcRealmConfig
					.isRequireTrustedHostMembership());

			// Set the fallback realm, then initialize the superclass
			setFallbackAuthenticationRealm(oidcRealmConfig
					.getFallbackAuthenticationRealm());
			super.init();
			setRequireTrustedHostMembership(oidcRealmConfig.isRequireTrustedHostMembership());
			// getFilter casts the fallback realm to ConfigManagedRealm, and this assertion covers
			// that cast.
			assert (getFallbackAuthenticationRealm() instanceof ConfigManagedRealm) : "fallback Realm is not config managed";

			// Initialize OpenID Connect realm
			intermediatePath = oidcRealmConfig.getIntermediatePath();
			oidcAPI.init(oidcRealmConfig.getPendingAuthenticationTimeoutSeconds(),
					oidcRealmConfig.getDefaultRedirectURL(), intermediatePath, oidcRealmConfig.getIdentityProviders());
		}

		DEBUG_LOGGER.debug("initialized OIDC realm {}", getName());
	}

	@Override
	public void update(RealmConfig realmConfig) {
		assert (realmConfig != null) : MessageFormat.format(
				SecurityMessageBundle.SECURITY_NULL_VALUE,
				new Object[] { "realmConfig" });
		DEBUG_LOGGER.debug("updating OIDC realm {}", getName());

		synchronized(this.oidcAPI) {
			// deinit-init to update this realm
			deinit(realmConfig);
			// Java monitors are reentrant, so deinit and init take the same lock again without
			// blocking. The role manager is passed as null, and the trusted hosts manager from the
			// earlier init is reused.
			init(realmConfig, getTrustedHostsManager(), null);
		}

		DEBUG_LOGGER.debug("updated OIDC realm {}", getName());
	}

	@Override
	public void deinit(RealmConfig realmConfig) {
		assert (realmConfig != null) : MessageFormat.format(
				SecurityMessageBundle.SECURITY_NULL_VALUE,
				new Object[] { "realmConfig" });
		DEBUG_LOGGER.debug("deinitializing OIDC realm {}", getName());

		synchronized (this.oidcAPI) {
			this.oidcAPI.deinit();
		}

		DEBUG_LOGGER.debug("deinitialized OIDC realm {}", getName());
	}

	@Override
	public AuthenticationFilter getFilter(
			SecureCommunicationServerConfig secureCommunicationConfig) {
		synchronized (this.oidcAPI) {
			// Builds a new filter on each call; the fallback filter comes from the fallback
			// realm's getFilter(null), and secureCommunicationConfig is not used.
			return new OIDCAuthFilter(
					this.oidcAPI, ((ConfigManagedRealm)getFallbackAuthenticationRealm()).getFilter(null), intermediatePath);
		}
	}
	
	public Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl) {
		synchronized (this.oidcAPI) {
			return this.oidcAPI.onOIDCInitiate(identityProviderName, request, redirectUrl);
		}
	}
	
	public Response onOIDCCallback(String state, HttpServletRequest request) {
		synchronized (this.oidcAPI) {
			return this.oidcAPI.onOIDCCallback(state, request);
		}
	}
	
	public Response onGetProviders() {
		synchronized (this.oidcAPI) {
			return this.oidcAPI.onGetProviders();
		}
	}
}

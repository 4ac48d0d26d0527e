/*
 * Configuration for the OIDC realm: identity providers keyed by String, pending authentication
 * timeout in seconds, default redirect URL and callback path prefix.
 */
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

import java.util.Map;

public interface OIDCRealmConfig extends FallbackUsingRealmConfig {
	 /**
     * The configured identity providers
	 * @return a map of OIDCIdentityProviderConfig
     */
	public Map<String, OIDCIdentityProviderConfig> getIdentityProviders();
    public int getPendingAuthenticationTimeoutSeconds(); 
    public String getDefaultRedirectURL();
	public String getIntermediatePath();
}

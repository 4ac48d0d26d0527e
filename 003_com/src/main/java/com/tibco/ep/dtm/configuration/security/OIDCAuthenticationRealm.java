/*
 * Configures an OIDC realm as a set of named identity providers plus a pending-authentication
 * timeout and an optional default redirect URL. Activation and replacement both run the base
 * checks and then validate every provider, gathering all provider errors into a single exception.
 * getIdentityProviders exposes the providers under the realm interface's types.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealmConfig;

import java.util.LinkedHashMap;

/**
 * Configuration type for security realm.
 */
final class OIDCAuthenticationRealm
    extends
    FallbackUsingAuthenticationRealm
    implements
    OIDCRealmConfig
{
    @Configuration.Mandatory
    Map<OIDCIdentityProvider> identityProviders;
    /**
     * Defaults to 300 seconds when the configuration omits it.
     */
    int pendingAuthenticationTimeoutSeconds = 300;
    String defaultRedirectURL = null;

    @Override
    void runtimeValidateActivate(Version activating)
        throws
        ConfigurationException
    {
        super.runtimeValidateActivate(activating);
        commonValidate();
    }

    @Override
    void runtimeValidateReplace(Version deactivating, Version activating)
        throws
        ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        commonValidate();
    }

    private void commonValidate()
        throws
        ConfigurationException
    {
        StringBuilder errorBuffer = new StringBuilder();
        // Every provider is validated even after a failure, so one message lists all broken
        // providers.
        for(java.util.Map.Entry<String, Object> entry : this.identityProviders.entrySet())
            try
            {
                ((OIDCIdentityProvider)entry.getValue()).validate();
            }
            catch(ConfigurationException e)
            {
                // Builds entries like "p1: [msg], p2: [msg2], ".
                errorBuffer.append(entry.getKey()).append(": [").append(e.getMessage())
                    .append("], ");
            }
        if(errorBuffer.length() > 0)
        {
            // Removes the final ", " separator.
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    @Override
    public java.util.Map<String, OIDCIdentityProviderConfig> getIdentityProviders()
    {
        java.util.Map<String, OIDCIdentityProviderConfig> identityProvidersTranslated =
            new LinkedHashMap<>();
        // Copies each entry into a new LinkedHashMap in the order the entry set yields them,
        // casting values to the interface type.
        this.identityProviders.entrySet().forEach(entry -> {
            OIDCIdentityProviderConfig config =
                identityProvidersTranslated.put(entry.getKey(), (OIDCIdentityProviderConfig)entry.getValue());
        });
        return identityProvidersTranslated;
    }

    @Override
    public int getPendingAuthenticationTimeoutSeconds()
    {
        return this.pendingAuthenticationTimeoutSeconds;
    }

    @Override
    public String getDefaultRedirectURL()
    {
        return this.defaultRedirectURL;
    }

    @Override
    public String getIntermediatePath()
    {
        // Returns a constant path, whatever the configuration holds.
        return "lv/";
    }
}

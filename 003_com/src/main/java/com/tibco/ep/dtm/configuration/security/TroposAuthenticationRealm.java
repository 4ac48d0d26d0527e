package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.tropos.TroposRealmConfig;

/**
 * Configuration type for security realm, tropos edition.
 */
public final class TroposAuthenticationRealm
    extends
    FallbackUsingAuthenticationRealm
    implements
    TroposRealmConfig
{
    /**
     * Default key store type.
     */
    public static final String DEFAULT_KEY_STORE_TYPE = "JCEKS";

    /**
     * Default identity attribute name.
     */
    public static final String DEFAULT_IDENTITY_ATTRIBUTE_NAME = "uname";

    /**
     * If present, JWT must contain this in audience claim.
     */
    String jwtAudience;
    /**
     * URL for key store for JWT verification.
     */
    @Configuration.Mandatory
    String jwtVerificationKeyStoreURL;
    /**
     * Type of key store used in JWT verification.
     * <p>
     * If this is not set, the default value is <code>JCEKS</code>.
     * </p>
     */
    String jwtVerificationKeyStoreType = "JCEKS";
    /**
     * Password for key store for JWT verification.
     */
    String jwtVerificationKeyStorePassword;
    /**
     * Alias for key within key store.
     */
    String jwtVerificationKeyAlias;
    /**
     * Password for key within key store.
     */
    String jwtVerificationKeyPassword;
    /**
     * Name of JWT property used as base name for identifying user/role-specific
     * named privileges.
     */
    String identityAttributeName = DEFAULT_IDENTITY_ATTRIBUTE_NAME;

    /**
     * Null when not configured. The audience claim is only required when this is set.
     */
    @Override
    public String getJWTAudience()
    {
        return this.jwtAudience;
    }

    @Override
    public String getJWTVerificationKeyStoreURL()
    {
        // Mandatory, so it is set after parsing.
        return this.jwtVerificationKeyStoreURL;
    }

    @Override
    public String getJWTVerificationKeyStorePassword()
    {
        return this.jwtVerificationKeyStorePassword;
    }

    @Override
    public String getJWTVerificationKeyStoreType()
    {
        // Defaults to the same "JCEKS" as DEFAULT_KEY_STORE_TYPE, but through a separate literal.
        // Change both together.
        return this.jwtVerificationKeyStoreType;
    }

    @Override
    public String getJWTVerificationKeyAlias()
    {
        return this.jwtVerificationKeyAlias;
    }

    @Override
    public String getJWTVerificationKeyPassword()
    {
        // Returned as configured, with no decryption here.
        return this.jwtVerificationKeyPassword;
    }

    @Override
    public String getIdentityAttributeName()
    {
        // Defaults to DEFAULT_IDENTITY_ATTRIBUTE_NAME, which is "uname".
        return this.identityAttributeName;
    }
}

/*
 * Tells the HOCON schema system which classpath schema files describe the security configuration
 * types.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the provider for all security schema information within the
 * engine.
 */
public class SecuritySchemaInfoProvider
    implements
    SchemaInfoProvider
{
    /**
     * Returns the set of schema definition files supporting the security
     * configuration elements.
     */
    @Override
    public Set<String> getSchemaResourcePaths()
    {
        // A new set of eight resource paths is built on each call; as a HashSet it has no defined
        // order.
        Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/dtm/configuration/security/KerberosAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LDAPAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LocalAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/OIDCAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/RoleToPrivilegeMappings.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationClientProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationServerProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/TrustedHosts.schema");
        return paths;
    }
}

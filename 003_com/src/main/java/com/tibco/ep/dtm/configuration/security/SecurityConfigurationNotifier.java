/*
 * Applies security configuration versions in three steps. validateActivate rejects realm names
 * already registered with Shiro and runs each realm's own validation. activated adds role
 * privileges, then starts local realms, then OIDC and Tropos realms. deactivated removes those
 * privileges and tears down realms that are registered. Every realm started here is initialised
 * with the same static trusted-hosts and role managers and is registered under its configured name
 * in both ShiroRealmRegistry and AuthenticationRealmRegistry.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationNotifier;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;
import com.tibco.ep.security.realm.tropos.TroposRealm;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * Puts security configurations into effect: the privileges of each role, and the authentication
 * realms, each set up from its configuration and registered by name, so that a listener naming a
 * realm is guarded by it. Password realms come first, since the other realms fall back to them.
 */
final class SecurityConfigurationNotifier
    extends
    ConfigurationNotifier
{
    /**
     * Static, so one manager serves every realm started by any configuration.
     */
    private static final TrustedHostsManager TRUSTED_HOSTS = new TrustedHostsManager();

    /**
     * Static and shared with every started realm. Privileges accumulate per role across
     * configurations and are removed per configuration on deactivation.
     */
    private static final RoleManager ROLES = new RoleManager();

    @Override
    protected void validateActivate(Version activating)
        throws
        ConfigurationException
    {
        // Realms of this configuration may fall back to its password realms, so those are
        // registered while the others are checked.
        List<String> passwordRealms = new ArrayList<>();
        // try/finally undoes the temporary registrations even when a check throws.
        try
        {
            for(Config config : activating.getConfigs())
            {
                if(config instanceof PasswordAuthenticationRealm)
                {
                    PasswordAuthenticationRealm realm = (PasswordAuthenticationRealm)config;
                    // A name already held by a running Shiro realm fails the activation before the
                    // realm's own validation runs.
                    checkUnique(realm.getName());
                    realm.runtimeValidateActivate(activating);
                    AuthenticationRealmRegistry.getInstance().register(realm.getName());
                    // The name is recorded only after register returns, so the finally step
                    // unregisters exactly the names this call registered.
                    passwordRealms.add(realm.getName());
                }
            }
            // The second pass runs after every password realm is registered, whatever their order
            // in getConfigs.
            for(Config config : activating.getConfigs())
            {
                if(config instanceof FallbackUsingAuthenticationRealm)
                {
                    checkUnique(((FallbackUsingAuthenticationRealm)config).getName());
                    ((FallbackUsingAuthenticationRealm)config).runtimeValidateActivate(activating);
                }
            }
        }
        finally
        {
            // The names are removed whether validation passed or failed; activated registers
            // realms for real later.
            passwordRealms.forEach(AuthenticationRealmRegistry.getInstance()::unregister);
        }
    }

    private static void checkUnique(String realmName)
        throws
        ConfigurationException
    {
        // A non-null result means a realm under this name is already running.
        if(ShiroRealmRegistry.getInstance().getRealm(realmName) != null)
        {
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.CONFIG_NOTIFIER_NON_UNIQUE_REALM_NAME, realmName));
        }
    }

    @Override
    protected void activated(Version activated)
    {
        for(Config config : activated.getConfigs())
        {
            if(config instanceof RoleToPrivilegeMappings)
            {
                for(Map.Entry<String, com.tibco.ep.security.realm.PrivilegeConfig[]> ent : ((RoleToPrivilegeMappings)config)
                    .getRoleMap().entrySet())
                {
                    // Each role's array is added as a list of privileges.
                    ROLES.addPrivileges(ent.getKey(), Arrays.asList(ent.getValue()));
                }
            }
        }
        // Local realms are started in their own pass, so all are registered before any OIDC or
        // Tropos realm starts.
        for(Config config : activated.getConfigs())
        {
            if(config instanceof LocalAuthenticationRealm)
            {
                start(new LocalRealm(), (RealmConfig)config);
            }
        }
        for(Config config : activated.getConfigs())
        {
            if(config instanceof OIDCAuthenticationRealm)
            {
                start(new OIDCRealm(), (RealmConfig)config);
            }
            else if(config instanceof TroposAuthenticationRealm)
            {
                start(new TroposRealm(), (RealmConfig)config);
            }
        }
    }

    /**
     * The realm is initialised before either registration, so it is configured when lookups by
     * name can first find it. The realm must implement ConfigManagedRealm, or the cast throws.
     */
    private static void start(AuthorizingRealm realm, RealmConfig realmConfig)
    {
        ((ConfigManagedRealm)realm).init(realmConfig, TRUSTED_HOSTS, ROLES);
        ShiroRealmRegistry.getInstance().register(realm);
        AuthenticationRealmRegistry.getInstance().register(realmConfig.getName());
    }

    @Override
    protected void deactivated(Version deactivated)
    {
        // A single pass in config order; privilege removal and realm teardown are not ordered
        // against each other.
        for(Config config : deactivated.getConfigs())
        {
            if(config instanceof RoleToPrivilegeMappings)
            {
                for(Map.Entry<String, com.tibco.ep.security.realm.PrivilegeConfig[]> ent : ((RoleToPrivilegeMappings)config)
                    .getRoleMap().entrySet())
                {
                    ROLES.removePrivileges(ent.getKey(), Arrays.asList(ent.getValue()));
                }
            }
            else if(config instanceof RealmConfig)
            {
                String name = ((RealmConfig)config).getName();
                AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(name);
                // A name with no running realm is skipped, leaving both registries untouched.
                if(realm != null)
                {
                    ((ConfigManagedRealm)realm).deinit((RealmConfig)config);
                    // Clearing both registries lets a later activation reuse the name without
                    // failing checkUnique.
                    ShiroRealmRegistry.getInstance().unregister(name);
                    AuthenticationRealmRegistry.getInstance().unregister(name);
                }
            }
        }
    }
}

/*
 * Holds the local realm's principal definitions and checks them whenever configuration is
 * activated, replaced or deactivated. On activation, names across both principal arrays must be
 * unique and every stored password must be accepted by the master secret manager; duplicates are
 * reported before bad passwords. On replacement, the principals of the realm with the same name in
 * the deactivating version must be unchanged. The realm named "default-realm" can be neither
 * replaced nor deactivated. getInitialPrincipals joins both arrays into one for the runtime.
 */
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration type for security realm.
 */
public final class LocalAuthenticationRealm
    extends
    PasswordAuthenticationRealm
    implements
    LocalRealmConfig
{

    /**
     * Still read by validation, comparison and getInitialPrincipals, so entries here behave like
     * entries in initialPrincipals.
     */
    @Deprecated
    Principal[] principals = new Principal[0];

    /**
     * Array of principals, used to initialize the local authentication store.
     */
    Principal[] initialPrincipals = new Principal[0];

    /**
     * @return an array of all initial principals
     */
    @Override
    public PrincipalConfig[] getInitialPrincipals()
    {
        // For example 2 deprecated and 3 current principals give an array of 5.
        Principal[] combinedPrincipals =
            new Principal[this.principals.length + this.initialPrincipals.length];
        System.arraycopy(this.principals, 0, combinedPrincipals, 0, this.principals.length);
        // Deprecated entries come first, then current ones start at index principals.length.
        System.arraycopy(this.initialPrincipals, 0, combinedPrincipals, this.principals.length,
            this.initialPrincipals.length);
        return combinedPrincipals;
    }

    /**
     * Runtime validation
     */
    @Override
    void runtimeValidateActivate(Version activating)
        throws
        ConfigurationException
    {
        // Base-class checks run first, so their failures are reported before any principal check.
        super.runtimeValidateActivate(activating);
        // Ensure all names in initial principals are unique, and that passwords
        // are not invalid encrypted values
        Set<String> uniqueNames = new HashSet<>();
        // Tracks names already reported, so each duplicate name appears once in the message.
        Set<String> duplicateNames = new HashSet<>();
        StringBuilder duplicateNamesStr = new StringBuilder();
        StringBuilder badPasswordNamesStr = new StringBuilder();
        if(this.principals != null)
        {
            for(Principal p : this.principals)
            {
                // The second occurrence of a name is recorded as a duplicate; a third or later
                // occurrence fails duplicateNames.add and falls to the password check instead.
                if(!uniqueNames.add(p.userName) && duplicateNames.add(p.userName))
                {
                    duplicateNamesStr.append(p.userName).append(", ");
                }
                else
                {
                    try
                    {
                        // The decrypted value is discarded; the call only tests whether the stored
                        // password can be decrypted, and a SecurityRuntimeException marks it bad.
                        MasterSecretManager.getInstance().decryptIfNeeded(p.password);
                    }
                    catch(SecurityRuntimeException e)
                    {
                        badPasswordNamesStr.append(p.userName).append(", ");
                    }
                }
            }
        }
        // Same checks as above, sharing uniqueNames, so a name in both arrays counts as a
        // duplicate.
        if(this.initialPrincipals != null)
        {
            for(Principal p : this.initialPrincipals)
            {
                if(!uniqueNames.add(p.userName) && duplicateNames.add(p.userName))
                {
                    duplicateNamesStr.append(p.userName).append(", ");
                }
                else
                {
                    try
                    {
                        MasterSecretManager.getInstance().decryptIfNeeded(p.password);
                    }
                    catch(SecurityRuntimeException e)
                    {
                        badPasswordNamesStr.append(p.userName).append(", ");
                    }
                }
            }
        }
        if(duplicateNamesStr.length() > 0)
        {
            // Drops the trailing ", ", turning "alice, bob, " into "alice, bob".
            duplicateNamesStr.setLength(duplicateNamesStr.length() - 2);
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_DUPLICATE_USERS,
                    duplicateNamesStr.toString()));
        }
        // Reached only when there are no duplicates, so one exception carries one kind of problem.
        if(badPasswordNamesStr.length() > 0)
        {
            badPasswordNamesStr.setLength(badPasswordNamesStr.length() - 2);
            throw new ConfigurationException(
                MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_BAD_PASSWORDS,
                    badPasswordNamesStr.toString()));
        }
    }

    /**
     * Runtime validation
     */
    @Override
    void runtimeValidateReplace(Version deactivating, Version activating)
        throws
        ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        // The default realm is fixed once active; any replacement of it is refused.
        if(this.name.equals("default-realm"))
            throw new ConfigurationException(MessageFormat
                .format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, this.name));
        // Ensure principal information does not conflict with current realm
        for(Config config : deactivating.getConfigs())
        {
            if(config instanceof LocalAuthenticationRealm)
            {
                LocalAuthenticationRealm currentRealm = (LocalAuthenticationRealm)config;
                // Only the deactivating realm with the same name is compared; other local realms
                // are ignored.
                if(currentRealm.name.equals(this.name))
                {
                    comparePrincipals(currentRealm.principals, this.principals);
                    // Each array is compared with its own counterpart, so moving a principal from
                    // one array to the other is still a modification.
                    comparePrincipals(currentRealm.initialPrincipals, this.initialPrincipals);
                }
            }
        }
    }

    /**
     * Runtime validation
     */
    @Override
    void runtimeValidateDeactivate(Version deactivating)
        throws
        ConfigurationException
    {
        super.runtimeValidateDeactivate(deactivating);
        if(this.name.equals("default-realm"))
            throw new ConfigurationException(MessageFormat
                .format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, this.name));
    }

    /**
     * Helper method to compare arrays of principal instances.
     *
     * @param current
     *            the principal definitions from the current (shared)
     *            configuration
     * @param changed
     *            the same definitions in the configuration being
     *            propagated
     */
    private void comparePrincipals(
            Principal[] current, 
            Principal[] changed)
        throws
        ConfigurationException
    {
        // Passes when both are null, or both non-null and equal element by element in the same
        // order; null against an empty array, or a reordered array, throws.
        if((current == null) == (changed == null) && (current == null || Arrays.equals(current, changed)))
            return;
        throw new ConfigurationException(MessageFormat
            .format(SecurityMessageBundle.LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION, this.name));
    }

}

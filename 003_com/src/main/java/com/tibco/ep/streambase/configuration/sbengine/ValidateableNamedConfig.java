package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * A configuration object kept under a name in a map of its configuration, validated and told of
 * each activation, replacement and deactivation of that configuration.
 */
interface ValidateableNamedConfig {

    void runtimeValidateActivate(String name, ValidationContext vc, DTMConfigDesc activating) throws ConfigurationException;

    /**
     * @param prev the object of the same name in the configuration being replaced
     */
    void runtimeValidateReplace(String name, Configuration prev, ValidationContext vc, DTMConfigDesc deactivating,
            DTMConfigDesc activating) throws ConfigurationException;

    void runtimeValidateDeactivate(String name, ValidationContext vc, DTMConfigDesc deactivating) throws ConfigurationException;

    void onActivate(String name, DTMConfigDesc activated);

    void onReplace(String name, Configuration prev, DTMConfigDesc deactivated, DTMConfigDesc activated);

    void onDeactivate(String name, DTMConfigDesc deactivated);
}

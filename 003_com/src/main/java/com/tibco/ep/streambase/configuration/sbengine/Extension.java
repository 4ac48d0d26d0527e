/*
 * Validates and applies an extension's optional module parameter settings through the
 * ParameterSettings lifecycle, naming them with a name formatted from the extension id, and checks
 * that its own module parameters decrypt. The validate methods gather every failure into one
 * buffer and throw once at the end. The replace methods choose between replacing, activating or
 * deactivating the settings by whether the old and the new extension have them.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

/**
 * A module plugged into an extension point of a container, with its module parameters. Its
 * parameter settings are handled under an anonymous name derived from the extension's id.
 */
final class Extension extends Configuration implements ValidateableNamedConfig {

    @Configuration.Mandatory
    String moduleName;

    ParameterSettings moduleParameterSettings;

    Map<String> moduleParameters;

    @Override
    public void runtimeValidateActivate(String extensionID, ValidationContext vc, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("extensionID", extensionID);
        StringBuilder errorBuffer = new StringBuilder();
        if (moduleParameterSettings != null) {
            try {
                moduleParameterSettings.runtimeValidateActivate(settingsName(extensionID), vc, activating);
            } catch (ConfigurationException e) {
                // A failure of the settings is kept as text rather than thrown, so the module
                // parameter check below still runs and both problems appear in one exception.
                errorBuffer.append(e.getMessage()).append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
            }
        }
        // Runs whether or not there are settings; a null parameter map adds nothing.
        ParameterSettings.validateParameters(moduleParameters, errorBuffer);
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    @Override
    public void runtimeValidateReplace(String extensionID, Configuration prev, ValidationContext vc, DTMConfigDesc deactivating,
            DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("extensionID", extensionID);
        Extension prevExtension = (Extension) prev;
        StringBuilder errorBuffer = new StringBuilder();
        try {
            // The call depends on where settings exist: in both versions they are replaced, only
            // in the new one they are activated, only in the old one they are deactivated, and in
            // neither there is nothing to check.
            if (prevExtension.moduleParameterSettings != null && moduleParameterSettings != null) {
                moduleParameterSettings.runtimeValidateReplace(settingsName(extensionID), prevExtension.moduleParameterSettings, vc,
                        deactivating, activating);
            } else if (moduleParameterSettings != null) {
                moduleParameterSettings.runtimeValidateActivate(settingsName(extensionID), vc, activating);
            } else if (prevExtension.moduleParameterSettings != null) {
                prevExtension.moduleParameterSettings.runtimeValidateDeactivate(settingsName(extensionID), vc, deactivating);
            }
        } catch (ConfigurationException e) {
            errorBuffer.append(e.getMessage()).append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
        }
        ParameterSettings.validateParameters(moduleParameters, errorBuffer);
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    /**
     * Only the settings are checked on removal; the module parameters of an extension that goes
     * away are not validated.
     */
    @Override
    public void runtimeValidateDeactivate(String extensionID, ValidationContext vc, DTMConfigDesc deactivating) throws ConfigurationException {
        if (moduleParameterSettings != null) {
            moduleParameterSettings.runtimeValidateDeactivate(settingsName(extensionID), vc, deactivating);
        }
    }

    /**
     * Activation registers the settings under the formatted name, which makes them visible to the
     * include checks of other settings.
     */
    @Override
    public void onActivate(String extensionID, DTMConfigDesc activated) {
        if (moduleParameterSettings != null) {
            moduleParameterSettings.onActivate(settingsName(extensionID), activated);
        }
    }

    @Override
    public void onReplace(String extensionID, Configuration prev, DTMConfigDesc deactivated, DTMConfigDesc activated) {
        Extension prevExtension = (Extension) prev;
        // Follows the same three cases as runtimeValidateReplace, so what was validated is what
        // gets applied.
        if (prevExtension.moduleParameterSettings != null && moduleParameterSettings != null) {
            moduleParameterSettings.onReplace(settingsName(extensionID), prevExtension.moduleParameterSettings, deactivated, activated);
        } else if (moduleParameterSettings != null) {
            moduleParameterSettings.onActivate(settingsName(extensionID), activated);
        } else if (prevExtension.moduleParameterSettings != null) {
            prevExtension.moduleParameterSettings.onDeactivate(settingsName(extensionID), deactivated);
        }
    }

    @Override
    public void onDeactivate(String extensionID, DTMConfigDesc deactivated) {
        if (moduleParameterSettings != null) {
            moduleParameterSettings.onDeactivate(settingsName(extensionID), deactivated);
        }
    }

    /**
     * Every lifecycle call uses this name, so for a given extension id the settings are
     * registered, replaced and removed under one name.
     */
    private static String settingsName(String extensionID) {
        return MessageFormat.format(SBEngineMessageBundle.EXTENSION_ANONYMOUS_MODULE_PARAMETER_SETTINGS_NAME, extensionID);
    }
}

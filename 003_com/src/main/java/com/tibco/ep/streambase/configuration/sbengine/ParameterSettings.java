/*
 * Validates and applies named parameter settings as configurations come and go, using
 * ParameterSettingsRegistry as the shared view of what is active. Activation checks that the name
 * is free, replacement skips that check, and both require existing includes, no include cycle and
 * decryptable values; deactivation is refused while other settings include the name. Each validate
 * method collects all problems in one buffer and throws a single ConfigurationException at the
 * end. Within this class, only the on methods change the registry.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Named parameter values for containers and modules. Settings may include other settings by
 * name; their own values override included ones. Active settings are registered by name in
 * {@link ParameterSettingsRegistry}.
 */
final class ParameterSettings extends Configuration implements ValidateableNamedConfig {

    /**
     * Names of other parameter settings whose values come first.
     */
    String[] includes;

    /**
     * Parameter values by name; values may be encrypted.
     */
    Map<String> parameters;

    /**
     * Appends an error fragment for each parameter whose value cannot be decrypted.
     */
    static void validateParameters(Map<String> parameters, StringBuilder errorBuffer) {
        // A null map means nothing to check; otherwise every entry is tried, so one bad value does
        // not hide the others.
        if (parameters != null) {
            for (java.util.Map.Entry<String, Object> ent : parameters.entrySet()) {
                try {
                    // The decrypted value is discarded, because the call only proves that the
                    // value decrypts; the cast expects every parameter value to be a string.
                    MasterSecretManager.getInstance().decryptIfNeeded((String) ent.getValue());
                } catch (SecurityRuntimeException e) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.PARAMETER_SETTINGS_BAD_ENCRYPTION, ent.getKey()));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                }
            }
        }
    }

    @Override
    public void runtimeValidateActivate(String name, ValidationContext vc, DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("name", name);
        BasicUtils.assertNotNull("validationContext", vc);
        BasicUtils.assertNotNull("activating", activating);

        StringBuilder errorBuffer = new StringBuilder();
        ConfigurationObjectReferences ref = ParameterSettingsRegistry.getInstance().getReferenceable(name);
        // An entry already under the name means another active configuration owns it, and the
        // message names that owner.
        if (ref != null) {
            errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.PARAMETER_SETTINGS_ALREADY_EXISTS, name, ref.getOwningConfigDesc()));
            errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
        }
        commonValidate(name, errorBuffer);
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    @Override
    public void runtimeValidateReplace(String name, Configuration prev, ValidationContext vc, DTMConfigDesc deactivating,
            DTMConfigDesc activating) throws ConfigurationException {
        BasicUtils.assertNotNull("name", name);
        BasicUtils.assertNotNull("prev", prev);
        BasicUtils.assertNotNull("validationContext", vc);

        // There is no already-exists check here, because on replace the name is held by the
        // previous settings, which onReplace then overwrites.
        StringBuilder errorBuffer = new StringBuilder();
        commonValidate(name, errorBuffer);
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    /**
     * Settings that other active settings include may not go away.
     */
    @Override
    public void runtimeValidateDeactivate(String name, ValidationContext vc, DTMConfigDesc deactivating) throws ConfigurationException {
        BasicUtils.assertNotNull("name", name);
        BasicUtils.assertNotNull("validationContext", vc);

        StringBuilder errorBuffer = new StringBuilder();
        // Scans all active settings; each time another one lists the name among its includes one
        // error is added, so a name listed twice by one settings is reported twice.
        for (ConfigurationObjectReferences ref : ParameterSettingsRegistry.getInstance().getAll()) {
            ParameterSettings other = (ParameterSettings) ref.objectContents;
            // Skipping this object itself keeps its own includes from blocking its deactivation.
            if (other != this && other.includes != null) {
                for (String include : other.includes) {
                    if (name.equals(include)) {
                        errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.PARAMETER_SETTINGS_REFERENCED, name, ref.getOwningConfigDesc()));
                        errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                    }
                }
            }
        }
        ValidateableNamedConfigMapUtils.throwIfErrors(errorBuffer);
    }

    /**
     * Every include must name active settings, no chain of includes may lead back here, and every
     * value must be decryptable.
     */
    private void commonValidate(String name, StringBuilder errorBuffer) {
        if (includes != null) {
            for (String include : includes) {
                if (ParameterSettingsRegistry.getInstance().getReferenceable(include) == null) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.PARAMETER_SETTINGS_NOT_FOUND, include));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                } else if (includes(include, name, new HashSet<String>())) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.PARAMETER_SETTINGS_INCLUDE_CYCLE, name, include));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                }
            }
        }
        validateParameters(parameters, errorBuffer);
    }

    /**
     * @return whether the active settings of that name include the target, directly or through
     *         other settings
     */
    private static boolean includes(String settingsName, String target, Set<String> visited) {
        // Reaching the target along any path means a cycle back to the settings being validated.
        if (settingsName.equals(target)) {
            return true;
        }
        ConfigurationObjectReferences ref = ParameterSettingsRegistry.getInstance().getReferenceable(settingsName);
        // Names not in the registry end the path, and a name already visited returns false, so a
        // loop among other settings that never reaches the target cannot recurse forever.
        if (ref == null || !visited.add(settingsName)) {
            return false;
        }
        // Reads the includes of the object the registry currently holds under that name, not those
        // of the settings being validated.
        String[] next = ((ParameterSettings) ref.objectContents).includes;
        if (next != null) {
            for (String include : next) {
                if (includes(include, target, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivate(String name, DTMConfigDesc activated) {
        ParameterSettingsRegistry.getInstance().createReferenceable(name, this);
    }

    /**
     * The registry entry stays; holders of it see the new settings.
     */
    @Override
    public void onReplace(String name, Configuration prev, DTMConfigDesc deactivated, DTMConfigDesc activated) {
        ConfigurationObjectReferences ref = ParameterSettingsRegistry.getInstance().getReferenceable(name);
        // If nothing is registered under the name, a fresh entry is created so the replacing
        // settings still become active.
        if (ref == null) {
            ParameterSettingsRegistry.getInstance().createReferenceable(name, this);
        } else {
            ref.objectContents = this;
        }
    }

    @Override
    public void onDeactivate(String name, DTMConfigDesc deactivated) {
        // Removes the name whoever owns it; refusing removal while other settings include it is
        // left to runtimeValidateDeactivate.
        ParameterSettingsRegistry.getInstance().deleteReferenceable(name);
    }
}

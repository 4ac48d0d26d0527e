/*
 * Records which configuration defines each custom Java function name in one registry shared by
 * every instance. The validate methods check this object's names against that registry, and the
 * on* methods then add or remove its functions there without checking again.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

import java.text.MessageFormat;

/**
 * Custom Java functions of the engine, by the name expressions call them. A name may be defined
 * by one active configuration only.
 */
@Deprecated
final class PluginFunctions extends Configuration {

    /**
     * Static, so it holds the function names of every active configuration at once.
     */
    private static final NamedObjectRegistry ACTIVE_FUNCTIONS = new NamedObjectRegistry();

    Map<CustomFunction> java;

    void runtimeValidateActivate(ValidationContext vc, DTMConfigDesc activating, StringBuilder errorBuffer) {
        // A fresh activation has nothing to replace, so any name already registered is an error.
        validateNames(null, errorBuffer);
    }

    void runtimeValidateReplace(PluginFunctions prev, ValidationContext vc, DTMConfigDesc deactivating, DTMConfigDesc activating,
            StringBuilder errorBuffer) {
        validateNames(prev, errorBuffer);
    }

    /**
     * Appends an error for each function name already defined by a configuration other than the
     * one being replaced.
     */
    private void validateNames(PluginFunctions prev, StringBuilder errorBuffer) {
        if (java != null) {
            for (String name : java.keySet()) {
                ConfigurationObjectReferences ref = ACTIVE_FUNCTIONS.get(name);
                // A registered name passes only if its entry holds the very object, compared by
                // identity, that prev defines under that name. For example, when B replaces A and
                // both define f, there is no error if the registered f is A's f.
                if (ref != null && (prev == null || prev.java == null || ref.objectContents != prev.java.get(name))) {
                    errorBuffer.append(MessageFormat.format(SBEngineMessageBundle.CUSTOM_FUNCTION_ALREADY_EXISTS, name, ref.getOwningConfigDesc()));
                    errorBuffer.append(ValidateableNamedConfigMapUtils.ERROR_SEPARATOR);
                }
            }
        }
    }

    void onActivate(DTMConfigDesc activated) {
        if (java != null) {
            for (java.util.Map.Entry<String, Object> ent : java.entrySet()) {
                ACTIVE_FUNCTIONS.create(ent.getKey(), (CustomFunction) ent.getValue());
            }
        }
    }

    void onReplace(PluginFunctions prev, DTMConfigDesc deactivated, DTMConfigDesc activated) {
        if (prev != null) {
            // Deleting prev's names before creating this object's means a name both define ends up
            // registered to this object instead of being deleted after it is created.
            prev.onDeactivate(deactivated);
        }
        onActivate(activated);
    }

    void onDeactivate(DTMConfigDesc deactivated) {
        if (java != null) {
            for (String name : java.keySet()) {
                ACTIVE_FUNCTIONS.delete(name);
            }
        }
    }
}

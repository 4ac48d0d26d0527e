package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

/**
 * The active parameter settings, by name; includes refer to them by that name.
 */
final class ParameterSettingsRegistry {

    private static final ParameterSettingsRegistry INSTANCE = new ParameterSettingsRegistry();

    private final NamedObjectRegistry settings = new NamedObjectRegistry();

    private ParameterSettingsRegistry() {
    }

    static ParameterSettingsRegistry getInstance() {
        return INSTANCE;
    }

    ConfigurationObjectReferences getReferenceable(String name) {
        return settings.get(name);
    }

    void createReferenceable(String name, ParameterSettings parameterSettings) {
        settings.create(name, parameterSettings);
    }

    void deleteReferenceable(String name) {
        settings.delete(name);
    }

    /**
     * @return the active settings, with their owners
     */
    Iterable<ConfigurationObjectReferences> getAll() {
        return settings.all();
    }
}

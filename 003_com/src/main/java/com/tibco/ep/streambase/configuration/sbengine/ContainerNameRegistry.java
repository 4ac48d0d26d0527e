/*
 * Records the active containers of all engines in one process-wide registry, keying each by engine
 * and container name so the same container name can be used in different engines.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

/**
 * The active containers of each engine, by engine and container name.
 */
final class ContainerNameRegistry {

    /**
     * The constructor is private, so every caller shares this one instance through getInstance.
     */
    private static final ContainerNameRegistry INSTANCE = new ContainerNameRegistry();

    private final NamedObjectRegistry containers = new NamedObjectRegistry();

    private ContainerNameRegistry() {
    }

    static ContainerNameRegistry getInstance() {
        return INSTANCE;
    }

    ConfigurationObjectReferences getReferenceable(String engineName, String containerName) {
        return containers.get(key(engineName, containerName));
    }

    void createReferenceable(String engineName, String containerName, Container container) {
        containers.create(key(engineName, containerName), container);
    }

    void deleteReferenceable(String engineName, String containerName) {
        containers.delete(key(engineName, containerName));
    }

    /**
     * Joins the names with a slash, so engine "e1" and container "c1" give the key "e1/c1"; all
     * three lookups build keys this same way.
     */
    private static String key(String engineName, String containerName) {
        return engineName + '/' + containerName;
    }
}

package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The active configuration objects of one kind, by name, each with the configuration it came from.
 */
class NamedObjectRegistry {

    private final ConcurrentHashMap<String, ConfigurationObjectReferences> objects = new ConcurrentHashMap<>();

    /**
     * @return the registered object of that name, or null
     */
    ConfigurationObjectReferences get(String name) {
        return objects.get(name);
    }

    void create(String name, Configuration object) {
        Version v = object.getVersion();
        ConfigurationObjectReferences ref = v == null ? new ConfigurationObjectReferences(null, null, name)
                : new ConfigurationObjectReferences(v.groupKindId, v.groupId, new DTMConfigDesc(v).toString());
        ref.objectContents = object;
        objects.put(name, ref);
    }

    void delete(String name) {
        objects.remove(name);
    }

    Iterable<ConfigurationObjectReferences> all() {
        return objects.values();
    }
}

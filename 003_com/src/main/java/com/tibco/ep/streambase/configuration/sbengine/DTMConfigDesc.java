package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.switchconfig.Version;

/**
 * Names one version of a loaded configuration: its name, type and version, as the registries
 * record the owner of each named object.
 */
public final class DTMConfigDesc {

    private final String name;
    private final String type;
    private final String version;

    public DTMConfigDesc(Version version) {
        this.name = version.groupId;
        this.type = version.groupKindId;
        this.version = version.versionId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The form registries use in messages: (name, type, version). */
    @Override
    public String toString() {
        return "(" + name + ", " + type + ", " + version + ")";
    }
}

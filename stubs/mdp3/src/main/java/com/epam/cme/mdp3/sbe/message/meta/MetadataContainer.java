// Stand-in for the CME MDP3 handler's metadata container: the fields and groups of a message or group.
package com.epam.cme.mdp3.sbe.message.meta;

import java.util.List;

public class MetadataContainer {
    private final SbeFieldType[] fields;
    private final SbeGroupType[] groups;

    public MetadataContainer(List<SbeFieldType> fields, List<SbeGroupType> groups) {
        this.fields = fields.toArray(new SbeFieldType[0]);
        this.groups = groups.toArray(new SbeGroupType[0]);
    }

    public SbeFieldType[] allFields() {
        return fields;
    }

    public SbeGroupType[] allGroups() {
        return groups;
    }
}

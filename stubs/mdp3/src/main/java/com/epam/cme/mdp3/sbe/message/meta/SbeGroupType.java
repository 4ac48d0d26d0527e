// Stand-in for the CME MDP3 handler's repeating group metadata.
package com.epam.cme.mdp3.sbe.message.meta;

public class SbeGroupType {
    /** The group as the template declares it: name and id (the FIX NumInGroup tag). */
    public static class GroupType {
        private final String name;
        private final int id;

        public GroupType(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

    private final GroupType groupType;
    private final MetadataContainer metadataContainer;

    public SbeGroupType(GroupType groupType, MetadataContainer metadataContainer) {
        this.groupType = groupType;
        this.metadataContainer = metadataContainer;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public MetadataContainer getMetadataContainer() {
        return metadataContainer;
    }
}

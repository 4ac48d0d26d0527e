// Stand-in for a member of a metaspace: its name; its role in a space is seeder (holds data) or leech.
package com.tibco.as.space;

public final class Member {
    public enum DistributionRole {
        SEEDER, LEECH
    }

    private final String name;

    Member(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

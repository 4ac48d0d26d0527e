// Stand-in for ActiveSpaces' listener definition: time scope (ALL: the tuples already there, then new events; NEW:
// new events only; SNAPSHOT: the tuples already there only), distribution scope and query limit.
package com.tibco.as.space.listener;

public final class ListenerDef {
    public enum TimeScope {
        ALL, NEW, NEW_EVENTS, SNAPSHOT
    }

    public enum DistributionScope {
        ALL, SEEDED
    }

    private TimeScope timeScope = TimeScope.NEW;
    private DistributionScope distributionScope = DistributionScope.ALL;
    private long queryLimit = -1;

    private ListenerDef() {
    }

    public static ListenerDef create() {
        return new ListenerDef();
    }

    public ListenerDef setTimeScope(TimeScope scope) {
        timeScope = scope;
        return this;
    }

    public TimeScope getTimeScope() {
        return timeScope;
    }

    public ListenerDef setDistributionScope(DistributionScope scope) {
        distributionScope = scope;
        return this;
    }

    public DistributionScope getDistributionScope() {
        return distributionScope;
    }

    public ListenerDef setQueryLimit(long limit) {
        queryLimit = limit;
        return this;
    }

    public long getQueryLimit() {
        return queryLimit;
    }
}

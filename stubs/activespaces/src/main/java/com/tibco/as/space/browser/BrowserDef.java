// Stand-in for ActiveSpaces' browser definition: what a browser does with each tuple (GET, TAKE, LOCK), its time scope
// (SNAPSHOT and ALL: the tuples there when it starts; NEW: none of those), distribution scope, prefetch and query limit.
package com.tibco.as.space.browser;

public final class BrowserDef {
    public enum BrowserType {
        GET, TAKE, LOCK
    }

    public enum TimeScope {
        ALL, NEW, SNAPSHOT, CURRENT
    }

    public enum DistributionScope {
        ALL, SEEDED
    }

    private TimeScope timeScope = TimeScope.SNAPSHOT;
    private DistributionScope distributionScope = DistributionScope.ALL;
    private long prefetch = 1000;
    private long queryLimit = -1;

    private BrowserDef() {
    }

    public static BrowserDef create() {
        return new BrowserDef();
    }

    public BrowserDef setTimeScope(TimeScope scope) {
        timeScope = scope;
        return this;
    }

    public TimeScope getTimeScope() {
        return timeScope;
    }

    public BrowserDef setDistributionScope(DistributionScope scope) {
        distributionScope = scope;
        return this;
    }

    public DistributionScope getDistributionScope() {
        return distributionScope;
    }

    public BrowserDef setPrefetch(long prefetch) {
        this.prefetch = prefetch;
        return this;
    }

    public long getPrefetch() {
        return prefetch;
    }

    public BrowserDef setQueryLimit(long limit) {
        queryLimit = limit;
        return this;
    }

    public long getQueryLimit() {
        return queryLimit;
    }
}

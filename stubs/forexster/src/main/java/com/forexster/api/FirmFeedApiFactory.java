// Stand-in for the Forexster API's FirmFeedApiFactory: makes a session's maker feeds and holds its master switch
// (feeds are executable only while it is on).
package com.forexster.api;

public class FirmFeedApiFactory {
    private final ForexsterApi api;
    private volatile boolean masterSwitchEnabled = true;

    FirmFeedApiFactory(ForexsterApi api) {
        this.api = api;
    }

    public FirmFeedApi createFirmFeedApi(String symbol, int key, ExecutionHandler handler) {
        FirmFeedApi feed = new FirmFeedApi(api, symbol, key, handler);
        api.venue().addFeed(feed);
        return feed;
    }

    public boolean isMasterSwitchEnabled() {
        return masterSwitchEnabled;
    }

    public void setMasterSwitchEnabled(boolean enabled) {
        masterSwitchEnabled = enabled;
    }
}

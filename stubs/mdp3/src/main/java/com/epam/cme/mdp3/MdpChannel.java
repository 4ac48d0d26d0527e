// Stand-in for the CME MDP3 handler's channel: feeds to start and stop, instruments to subscribe.
package com.epam.cme.mdp3;

public interface MdpChannel {
    String getId();

    ChannelState getState();

    void startFeed(FeedType feedType, Feed feed);

    void stopFeed(FeedType feedType, Feed feed);

    boolean subscribe(int securityId, String secDesc);

    void discontinueSecurity(int securityId);

    void close();
}

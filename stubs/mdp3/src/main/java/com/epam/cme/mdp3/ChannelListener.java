// Stand-in for the CME MDP3 handler's channel listener: the callbacks a channel makes.
package com.epam.cme.mdp3;

public interface ChannelListener {
    void onFeedStarted(String channelId, FeedType feedType, Feed feed);

    void onFeedStopped(String channelId, FeedType feedType, Feed feed);

    void onPacket(String channelId, FeedType feedType, Feed feed, MdpPacket mdpPacket);

    void onBeforeChannelReset(String channelId, MdpMessage resetMessage);

    void onFinishedChannelReset(String channelId, MdpMessage resetMessage);

    void onChannelStateChanged(String channelId, ChannelState prevState, ChannelState newState);

    /** Returns non-zero to subscribe to the instrument the definition names. */
    int onSecurityDefinition(String channelId, MdpMessage secDefMessage);

    void onRequestForQuote(String channelId, MdpMessage rfqMessage);

    void onSecurityStatus(String channelId, int securityId, MdpMessage secStatusMessage);

    void onIncrementalMBORefresh(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, long msgSeqNum,
            FieldSet orderEntry, FieldSet mdEntry);

    void onIncrementalMBPRefresh(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, long msgSeqNum,
            FieldSet mdEntry);

    void onIncrementalComplete(MdpMessage mdpMessage, String channelId, int securityId, String secDesc, long msgSeqNum);

    void onSnapshotMBOFullRefresh(String channelId, String secDesc, MdpMessage snptMessage);

    void onSnapshotMBPFullRefresh(String channelId, String secDesc, MdpMessage snptMessage);
}

// Stand-in for the CME MDP3 handler's channel: started feeds, subscribed instruments and state, fed by LoopbackFeed.
package com.epam.cme.mdp3.channel;

import com.epam.cme.mdp3.ChannelListener;
import com.epam.cme.mdp3.ChannelState;
import com.epam.cme.mdp3.Feed;
import com.epam.cme.mdp3.FeedType;
import com.epam.cme.mdp3.MdpChannel;
import com.epam.cme.mdp3.MdpMessage;
import com.epam.cme.mdp3.MdpPacket;
import com.epam.cme.mdp3.sbe.message.SbeFieldSet;
import com.epam.cme.mdp3.sbe.message.SbeGroupEntry;
import com.epam.cme.mdp3.sbe.message.SbeMessage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class LoopbackChannel implements MdpChannel {
    static final int SECURITY_ID = 48, SYMBOL = 55, NO_MD_ENTRIES = 268, NO_ORDER_ID_ENTRIES = 37705, REFERENCE_ID = 9633;

    private final String id;
    private final ChannelListener listener;
    private final boolean mboEnabled;
    private final Feed snapshotFeed;
    private final Set<String> connections;
    private final Map<FeedType, Set<Feed>> started = new EnumMap<>(FeedType.class);
    private final Map<Integer, String> subscriptions = new ConcurrentHashMap<>();
    private volatile ChannelState state = ChannelState.INITIAL;

    LoopbackChannel(String id, ChannelListener listener, boolean mboEnabled, Feed snapshotFeed, Set<String> connections) {
        this.id = id;
        this.listener = listener;
        this.mboEnabled = mboEnabled;
        this.snapshotFeed = snapshotFeed;
        this.connections = connections;
        LoopbackFeed.register(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ChannelState getState() {
        return state;
    }

    private void changeState(ChannelState next) {
        ChannelState prev = state;
        state = next;
        if (listener != null && prev != next) {
            listener.onChannelStateChanged(id, prev, next);
        }
    }

    @Override
    public synchronized void startFeed(FeedType feedType, Feed feed) {
        if (state == ChannelState.CLOSED) {
            throw new IllegalStateException("Channel " + id + " is closed");
        }
        if (!connections.contains(feedType + "-" + feed)) {
            throw new IllegalStateException("Channel " + id + " has no connection for feed " + feedType + " " + feed);
        }
        if (started.computeIfAbsent(feedType, k -> new LinkedHashSet<>()).add(feed)) {
            listener.onFeedStarted(id, feedType, feed);
            if (feedType == FeedType.I && state == ChannelState.INITIAL) {
                changeState(ChannelState.SYNC);
            }
        }
    }

    @Override
    public synchronized void stopFeed(FeedType feedType, Feed feed) {
        Set<Feed> feeds = started.get(feedType);
        if (feeds != null && feeds.remove(feed)) {
            listener.onFeedStopped(id, feedType, feed);
        }
    }

    @Override
    public boolean subscribe(int securityId, String secDesc) {
        subscriptions.put(securityId, secDesc);
        return true;
    }

    @Override
    public void discontinueSecurity(int securityId) {
        subscriptions.remove(securityId);
    }

    @Override
    public synchronized void close() {
        changeState(ChannelState.CLOSING);
        for (FeedType t : new ArrayList<>(started.keySet())) {
            for (Feed f : new ArrayList<>(started.get(t))) {
                stopFeed(t, f);
            }
        }
        LoopbackFeed.unregister(this);
        changeState(ChannelState.CLOSED);
    }

    /** The instrument definition cycle ended: the instrument feed stops. */
    synchronized void endInstrumentCycle() {
        Set<Feed> feeds = started.get(FeedType.N);
        if (feeds != null) {
            for (Feed f : new ArrayList<>(feeds)) {
                stopFeed(FeedType.N, f);
            }
        }
    }

    private static int securityId(SbeFieldSet fs) {
        return fs.isNull(SECURITY_ID) ? 0 : fs.getInt32(SECURITY_ID);
    }

    /** Delivers one packet of a feed type to the listener, if one of the type's feeds is started. */
    synchronized void deliver(FeedType feedType, long seqNum, List<SbeMessage> messages) {
        Set<Feed> feeds = started.get(feedType);
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        Feed feed = (feedType == FeedType.S || feedType == FeedType.SMBO) && feeds.contains(snapshotFeed) ? snapshotFeed
                : feeds.iterator().next();
        // The sending time here is the local clock in milliseconds scaled to nanoseconds; a real
        // MDP3 packet instead carries the exchange's send time, in nanoseconds since the Unix
        // epoch, in its binary packet header.
        listener.onPacket(id, feedType, feed, new MdpPacket(seqNum, System.currentTimeMillis() * 1_000_000L,
                new ArrayList<MdpMessage>(messages)));
        for (SbeMessage m : messages) {
            switch (m.getMessageType().getSemanticMsgType()) {
            case SecurityDefinition:
                if (listener.onSecurityDefinition(id, m) != 0) {
                    subscribe(securityId(m), m.isNull(SYMBOL) ? "" : m.value(SYMBOL));
                }
                break;
            case SecurityStatus:
                int sid = securityId(m);
                if (sid == 0 || subscriptions.containsKey(sid)) {
                    listener.onSecurityStatus(id, sid, m);
                }
                break;
            case QuoteRequest:
                listener.onRequestForQuote(id, m);
                break;
            case MarketDataSnapshotFullRefresh:
                String desc = subscriptions.get(securityId(m));
                if (desc != null) {
                    if (feedType == FeedType.SMBO) {
                        listener.onSnapshotMBOFullRefresh(id, desc, m);
                    } else {
                        listener.onSnapshotMBPFullRefresh(id, desc, m);
                    }
                }
                break;
            case MarketDataIncrementalRefresh:
                incremental(m, seqNum);
                break;
            default:
                break;
            }
        }
    }

    private void incremental(SbeMessage m, long seqNum) {
        List<SbeGroupEntry> mdEntries = m.entries(NO_MD_ENTRIES);
        Set<Integer> touched = new LinkedHashSet<>();
        if (mboEnabled && !m.entries(NO_ORDER_ID_ENTRIES).isEmpty()) {
            for (SbeGroupEntry order : m.entries(NO_ORDER_ID_ENTRIES)) {
                int ref = order.isNull(REFERENCE_ID) ? 0 : order.getInt32(REFERENCE_ID);
                SbeGroupEntry mdEntry = ref > 0 && ref <= mdEntries.size() ? mdEntries.get(ref - 1) : null;
                int sid = securityId(mdEntry != null ? mdEntry : order);
                String desc = subscriptions.get(sid);
                if (desc != null) {
                    listener.onIncrementalMBORefresh(m, id, sid, desc, seqNum, order, mdEntry);
                    touched.add(sid);
                }
            }
        } else {
            for (SbeGroupEntry e : mdEntries) {
                int sid = securityId(e);
                String desc = subscriptions.get(sid);
                if (desc != null) {
                    if (mboEnabled) {
                        listener.onIncrementalMBORefresh(m, id, sid, desc, seqNum, e, null);
                    } else {
                        listener.onIncrementalMBPRefresh(m, id, sid, desc, seqNum, e);
                    }
                    touched.add(sid);
                }
            }
        }
        for (int sid : touched) {
            listener.onIncrementalComplete(m, id, sid, subscriptions.get(sid), seqNum);
        }
    }
}

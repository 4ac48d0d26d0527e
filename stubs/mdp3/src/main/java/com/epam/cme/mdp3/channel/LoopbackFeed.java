// Stand-in for the CME MDP3 multicast feeds: an in-process feed. A publisher (a test, a simulator) sends packets of
// messages on a channel's feed type; every open channel of that id with a started feed of that type receives them.
package com.epam.cme.mdp3.channel;

import com.epam.cme.mdp3.FeedType;
import com.epam.cme.mdp3.sbe.message.SbeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class LoopbackFeed {
    private static final Map<String, List<LoopbackChannel>> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> SEQ_NUMS = new ConcurrentHashMap<>();

    private LoopbackFeed() {
    }

    static void register(LoopbackChannel channel) {
        CHANNELS.computeIfAbsent(channel.getId(), k -> new CopyOnWriteArrayList<>()).add(channel);
    }

    static void unregister(LoopbackChannel channel) {
        List<LoopbackChannel> list = CHANNELS.get(channel.getId());
        if (list != null) {
            list.remove(channel);
        }
    }

    /** Sends one packet of messages on the channel's feed type; returns its sequence number. */
    public static long publish(String channelId, FeedType feedType, SbeMessage... messages) {
        long seq = SEQ_NUMS.computeIfAbsent(channelId + "/" + feedType, k -> new AtomicLong()).incrementAndGet();
        for (LoopbackChannel c : CHANNELS.getOrDefault(channelId, List.of())) {
            c.deliver(feedType, seq, Arrays.asList(messages));
        }
        return seq;
    }

    /** Ends the instrument definition cycle of the channel: its instrument feeds stop. */
    public static void endInstrumentCycle(String channelId) {
        for (LoopbackChannel c : CHANNELS.getOrDefault(channelId, List.of())) {
            c.endInstrumentCycle();
        }
    }
}

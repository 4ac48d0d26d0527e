// Stand-in for the RFA Java client: one consumer's connection to a provider; requests wait until the provider
// accepts the session.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.omm.OMMMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ClientSession implements Handle {
    private static final AtomicInteger IDS = new AtomicInteger();

    final OMMConsumer consumer;
    final OMMProvider provider;
    final String hostName;
    final int id = IDS.incrementAndGet();
    EventQueue queue;
    Client client;
    volatile boolean active = true;
    private final List<Object[]> waiting = new ArrayList<>();

    ClientSession(OMMConsumer consumer, OMMProvider provider, String hostName) {
        this.consumer = consumer;
        this.provider = provider;
        this.hostName = hostName;
    }

    /** The provider accepted the session: the requests made meanwhile reach it now. */
    synchronized void accept(EventQueue queue, Client client) {
        this.queue = queue;
        this.client = client;
        for (Object[] w : waiting) {
            queue.post(client, new OMMSolicitedItemEvent(this, (Stream) w[0], (OMMMsg) w[1]));
        }
        waiting.clear();
    }

    synchronized void request(Stream stream, OMMMsg msg) {
        if (!active) {
            return;
        }
        if (client == null) {
            waiting.add(new Object[] { stream, msg });
        } else {
            queue.post(client, new OMMSolicitedItemEvent(this, stream, msg));
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "ClientSession@" + id;
    }
}

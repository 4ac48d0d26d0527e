// Stand-in for the RFA Java client: a consumer's stream (its handle) and the token its provider answers it by.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Token;
import com.reuters.rfa.omm.OMMMsg;

import java.util.concurrent.atomic.AtomicInteger;

class Stream implements Handle, Token {
    private static final AtomicInteger IDS = new AtomicInteger();

    final OMMConsumer consumer;
    final EventQueue queue;
    final Client client;
    final Object closure;
    final OMMMsg request;
    final int id = IDS.incrementAndGet();
    volatile boolean active = true;

    Stream(OMMConsumer consumer, EventQueue queue, Client client, Object closure, OMMMsg request) {
        this.consumer = consumer;
        this.queue = queue;
        this.client = client;
        this.closure = closure;
        this.request = request;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "Stream@" + id;
    }
}

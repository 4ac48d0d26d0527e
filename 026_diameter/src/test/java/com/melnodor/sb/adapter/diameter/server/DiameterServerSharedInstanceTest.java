/*
 * Checks that DiameterServerSharedInstance keeps every handler when several threads register
 * connections of one peer at the same moment. Each round builds a fresh instance with one
 * configuration, releases four threads together through a barrier, and each thread calls
 * addClientHandlerByConfig once. The counts in clientHandlersByOriginHost and
 * clientHandlersByOriginRealm must then equal the thread count.
 */
package com.melnodor.sb.adapter.diameter.server;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;

import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

/**
 * The server's registry of client connections by origin host and realm.
 */
public class DiameterServerSharedInstanceTest {

    /** A connection of a peer with the given origin host and realm, without a channel. */
    private static DiameterClientHandler handler(DiameterServerSharedInstance shared) {
        // The override gives every handler the same origin host and realm, so all registrations
        // land on the same map keys; the remaining arguments stay null because no channel is used.
        return new DiameterClientHandler(shared, "server", null, null, null) {
            @Override
            public String getOriginHost() {
                return "pcef.test";
            }

            @Override
            public String getOriginRealm() {
                return "test.realm";
            }
        };
    }

    @Test
    public void connectionsOfOnePeerRegisteringAtOnceAreAllKept() throws Exception {
        final int threads = 4;
        // A lost update shows up only when threads interleave badly, so 500 rounds on fresh
        // instances raise the chance of hitting one.
        for (int round = 0; round < 500; ++round) {
            DiameterServerSharedInstance shared = new DiameterServerSharedInstance();
            shared.addConfiguration("server", new DiameterServerConfiguration());
            // The barrier holds each thread until all four are ready, so their
            // addClientHandlerByConfig calls overlap instead of running one after another.
            CyclicBarrier start = new CyclicBarrier(threads);
            Thread[] registering = new Thread[threads];
            for (int t = 0; t < threads; ++t) {
                DiameterClientHandler handler = handler(shared);
                registering[t] = new Thread(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    shared.addClientHandlerByConfig("server", handler);
                });
                registering[t].start();
            }
            for (Thread t : registering) {
                t.join();
            }
            // Four handlers must sit under the host and under the realm; a registration lost to a
            // race would leave fewer, and the round number in the message tells which round
            // failed.
            assertEquals("round " + round, threads, shared.clientHandlersByOriginHost.get("pcef.test").size());
            assertEquals("round " + round, threads, shared.clientHandlersByOriginRealm.get("test.realm").size());
        }
    }
}

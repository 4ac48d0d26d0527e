/*
 * Runs the D3 adapter application against a StreamingServer on this machine that publishes
 * EUR/USD. The application gets the server's port and a port where nothing listens, so one adapter
 * connects and another stays down. Tests send requests on Req as command, id and symbol, and read
 * the Updates, Errors, Status, Exceptions and DownStatus streams. One server serves every test, so
 * their statuses share the same queues and a dropped connection affects the others.
 */
package com.melnodor.sb.adapter.digitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import de.digitec.d3.pricing.streaming.StreamingServer;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The D3 adapter against the D3 server stand-in on this machine: subscriptions, updates, errors, lost connections.
 */
public class DigitecD3AdapterTest {
    private static StreamingServer d3;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        d3 = new StreamingServer();
        d3.publish("EUR/USD", fields("Bid", "1.0842", "Size", "5", "ValueDate", "20261221"));
        // Binding port 0 and closing the socket at once leaves a free port number, used as the
        // address where no server listens.
        int refused;
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        server = TestApp.start(DigitecD3AdapterTest.class, "D3.sbapp", d3.getPort(), refused);
        Dequeuer status = server.getDequeuer("Status");
        // The first two status tuples come from startup; the assertion on Message shows
        // INITIALIZING carries host and port.
        List<Tuple> first = status.dequeue(2);
        assertEquals(2, first.size());
        // INITIALIZING from resumed(), CONNECTED from the connect loop, in either order
        Tuple init = "INITIALIZING".equals(first.get(0).getString("Action")) ? first.get(0) : first.get(1);
        assertEquals("Host=127.0.0.1, port=" + d3.getPort(), init.getString("Message"));
        assertEquals("CONNECTED", (init == first.get(0) ? first.get(1) : first.get(0)).getString("Action"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        d3.close();
    }

    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Arguments are taken as key, value pairs in order, and the LinkedHashMap keeps that
        // order; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Fields are set by position, so the Req schema must hold command, id and symbol as its first
     * three fields; null arguments leave those fields null.
     */
    private static void request(Enqueuer in, String command, String id, String symbol) throws Exception {
        Tuple t = in.getSchema().createTuple();
        t.setField(0, command);
        t.setField(1, id);
        t.setField(2, symbol);
        in.enqueue(t);
    }

    /** Status tuples until one of the given type and action comes. */
    private static Tuple awaitStatus(Dequeuer status, String type, String action) throws Exception {
        // Polls one tuple at a time for up to a second, within ten seconds in all. Statuses of any
        // other type or action are consumed and dropped, so a later call cannot see them.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : status.dequeue(1, 1, TimeUnit.SECONDS)) {
                if (type.equals(t.getString("Type")) && action.equals(t.getString("Action"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no status " + type + " " + action);
    }

    @Test
    public void subscribedSymbolsStreamUpdates() throws Exception {
        Dequeuer updates = server.getDequeuer("Updates");
        Enqueuer req = server.getEnqueuer("Req");

        // The test sends Subscribe, subscribe and UNSUBSCRIBE, and all are accepted, while
        // resubscribe is refused below.
        request(req, "Subscribe", "s1", "EUR/USD");
        Tuple u = updates.dequeue(1).get(0);
        assertEquals("s1", u.getString("SubscriptionID"));
        assertEquals("EUR/USD", u.getString("Symbol"));
        assertEquals(1.0842, u.getDouble("Bid"), 0);
        assertEquals(5, u.getInt("Size"));
        // The expected value is the yyyyMMdd text parsed in the local time zone, in milliseconds.
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20261221").getTime(), u.getTimestamp("ValueDate").toMsecs());
        // a field the message lacks stays null
        assertTrue(u.isNull("Venue"));

        // a field that does not convert is left null, the others are set
        d3.publish("EUR/USD", fields("Bid", "1.0850", "Size", "many"));
        u = updates.dequeue(1).get(0);
        assertEquals(1.085, u.getDouble("Bid"), 0);
        assertTrue(u.isNull("Size"));

        // Unsubscribe is matched by subscription id alone, so the symbol is null.
        request(req, "UNSUBSCRIBE", "s1", null);
        long end = System.currentTimeMillis() + 5000;
        // Removing the subscription at the server takes time, so the loop waits up to five seconds
        // until the server holds none; only then does a publish prove that no update follows.
        while (!d3.subscriptions().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(d3.subscriptions().isEmpty());
        d3.publish("EUR/USD", fields("Bid", "1.0900"));
        assertEquals(0, updates.dequeue(1, 500, TimeUnit.MILLISECONDS).size());
    }

    @Test
    public void refusedAndMalformedRequests() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        Enqueuer req = server.getEnqueuer("Req");

        // the server's refusal of a subscription comes out on the error port
        request(req, "subscribe", "s2", "XAU/XAG");
        // The adapter forwards the server's own code and text for the refused symbol.
        Tuple e = server.getDequeuer("Errors").dequeue(1).get(0);
        assertEquals("s2", e.getString("SubscriptionID"));
        assertEquals(StreamingServer.UNKNOWN_SYMBOL, e.getInt("ErrorCode"));
        assertEquals("Unknown symbol XAU/XAG", e.getString("ErrorText"));

        request(req, "resubscribe", "s3", "EUR/USD");
        assertEquals("Unknown command: resubscribe", awaitStatus(status, "SUBSCRIPTION", "MALFORMED").getString("Message"));
        // Each null field gives its own MALFORMED status, with the other two fields set.
        request(req, null, "s3", "EUR/USD");
        assertEquals("command can not be null", awaitStatus(status, "SUBSCRIPTION", "MALFORMED").getString("Message"));
        request(req, "subscribe", null, "EUR/USD");
        assertEquals("SubscriptionID can not be null", awaitStatus(status, "SUBSCRIPTION", "MALFORMED").getString("Message"));
        request(req, "subscribe", "s3", null);
        assertEquals("Symbol can not be null", awaitStatus(status, "SUBSCRIPTION", "MALFORMED").getString("Message"));
    }

    @Test
    public void lostConnectionsAreReportedAndReconnected() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        // Dropping the connection yields one exception tuple starting with Connection closed; the
        // adapter then reconnects and reports CONNECTED again.
        d3.dropConnections();
        List<Tuple> ex = server.getDequeuer("Exceptions").dequeue(1, 5, TimeUnit.SECONDS);
        assertEquals(1, ex.size());
        assertTrue(ex.get(0).getString("ExceptionText"), ex.get(0).getString("ExceptionText").startsWith("Connection closed"));
        awaitStatus(status, "CONNECTION", "CONNECTED");

        // where no server listens, requests are refused while the adapter keeps trying
        Dequeuer down = server.getDequeuer("DownStatus");
        // DownStatus belongs to the adapter pointed at the port where nothing listens: it reports
        // UNAVAILABLE and refuses a subscription with a message about being disconnected.
        awaitStatus(down, "CONNECTION", "UNAVAILABLE");
        request(server.getEnqueuer("DownReq"), "subscribe", "s4", "EUR/USD");
        assertTrue(awaitStatus(down, "SUBSCRIPTION", "UNAVAILABLE").getString("Message").contains("while disconnected"));
    }
}

/*
 * Tests the IEX operators of an application against a local HTTP server that answers IEX Cloud
 * REST paths with fixed JSON and holds SSE streams open. Start registers the JSON per path before
 * loading the application, and all tests share that one server and application. Each test enqueues
 * command tuples through send, then reads results with one or reads status tuples, whose Info
 * lists info searches by name. The checks cover both the tuples produced and the request paths and
 * queries the local server recorded.
 */
package com.melnodor.sb.adapter.iex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The IEX operators against IEX Cloud's REST and SSE endpoints on this machine: a stock quote, TOPS, the symbols, a
 * crypto price, a TOPS stream, and the requests their code refuses.
 */
public class IEXTest {
    /**
     * Created before the application loads, because its constructor writes the properties file the
     * IEX client reads when it first loads.
     */
    private static IexCloud iex;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        iex = new IexCloud();
        // Answers are keyed by exact path; any other path gets a 404 with a plain-text body.
        iex.respond("/stock/AAPL/quote", "{\"symbol\":\"AAPL\",\"companyName\":\"Apple Inc.\",\"latestPrice\":190.5,\"iexBidPrice\":190.4}");
        iex.respond("/tops", "[{\"symbol\":\"AAPL\",\"bidPrice\":190.4,\"bidSize\":100,\"askPrice\":190.6,\"askSize\":200}]");
        iex.respond("/ref-data/symbols",
            "[{\"symbol\":\"AAPL\",\"name\":\"Apple Inc.\",\"date\":\"2026-12-17\",\"isEnabled\":true,\"type\":\"cs\",\"iexId\":\"11\"}]");
        iex.respond("/crypto/BTCUSD/price", "{\"symbol\":\"BTCUSD\",\"price\":42000.5}");
        server = TestApp.start(IEXTest.class, "IEX.sbapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when loading the application failed, yet the local server is still closed.
        if (server != null) {
            server.shutdownServer();
        }
        iex.close();
    }

    /**
     * Takes alternating field names and values; an odd count throws at i + 1.
     */
    private static void send(String stream, Object... fieldsAndValues) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            t.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        in.enqueue(t);
    }

    /**
     * Fails with the stream name if no tuple arrives within 10 seconds.
     */
    private static Tuple one(String stream) throws Exception {
        List<Tuple> l = server.getDequeuer(stream).dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals("a tuple on " + stream, 1, l.size());
        return l.get(0);
    }

    /**
     * Returns null when the status has no Info entry of that name.
     */
    private static String info(Tuple status, String name) throws Exception {
        for (Object o : status.getList("Info")) {
            Tuple t = (Tuple) o;
            if (name.equals(t.getString("Name"))) {
                return t.getString("Value");
            }
        }
        return null;
    }

    @Test
    public void restRequestsOfTheFourOperators() throws Exception {
        send("StocksIn", "Command", "Quote", "Symbols", Arrays.asList("AAPL"));
        Tuple q = one("Quotes");
        assertEquals("AAPL", q.getString("Symbol"));
        assertEquals("Apple Inc.", q.getString("CompanyName"));
        assertEquals(190.5, q.getDouble("LatestPrice"), 1e-9);
        // The recorded entry is path, "?", then query, so the token must appear in the query of
        // the quote request.
        assertTrue(iex.requests().toString(),
            iex.requests().stream().anyMatch(r -> r.startsWith("/stock/AAPL/quote?") && r.contains("token=pk_test")));

        send("MarketIn", "Command", "TOPS", "Symbols", Arrays.asList("AAPL"));
        // TOPS arrives as a list field; the single canned record is its first element.
        Tuple tops = (Tuple) one("Tops").getList("TOPS").get(0);
        assertEquals(190.6, tops.getDouble("AskPrice"), 1e-9);
        assertEquals(100, tops.getDouble("BidSize"), 0);

        send("RefIn", "Command", "Symbols");
        Tuple symbol = (Tuple) one("Symbols").getList("Symbols").get(0);
        assertEquals("Apple Inc.", symbol.getString("Name"));
        assertTrue(symbol.getBoolean("IsEnabled"));

        send("AltIn", "Command", "CryptoPrice", "Symbol", "BTCUSD");
        Tuple price = one("CryptoPrices");
        assertEquals("BTCUSD", price.getString("Symbol"));
        assertEquals(42000.5, price.getDouble("Price"), 1e-9);
    }

    @Test
    public void refusedRequests() throws Exception {
        Dequeuer status = server.getDequeuer("StocksStatus");
        // A count of -1 drains whatever earlier tests left on the status stream, since JUnit does
        // not fix test order.
        status.dequeue(-1, 100, TimeUnit.MILLISECONDS);
        // Two symbols make the Quote command fail with a Request Error.
        send("StocksIn", "Command", "Quote", "Symbols", Arrays.asList("AAPL", "MSFT"));
        Tuple s = status.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Request Error", s.getString("Status"));
        assertEquals("Quote must specify a single symbol", info(s, "Error"));
        send("StocksIn", "Command", "News", "Symbols", Arrays.asList("AAPL"));
        s = status.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Command Error", s.getString("Status"));
        assertEquals("Invalid command, valid commands are: Quote", info(s, "Error"));

        // Only TOPS is a valid subscribe type, so Book is refused on the stream status.
        send("StreamIn", "Command", "Subscribe", "Type", "Book");
        assertEquals("Invalid subscribe type, valid types are: TOPS", info(one("StreamStatus"), "Error"));
    }

    @Test
    public void topsStream() throws Exception {
        Dequeuer status = server.getDequeuer("StreamStatus");
        status.dequeue(-1, 100, TimeUnit.MILLISECONDS);
        send("StreamIn", "Command", "Subscribe", "Type", "TOPS", "Symbols", Arrays.asList("AAPL"));
        Tuple s = status.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("Subscribed", s.getString("Status"));
        assertEquals("AAPL", info(s, "Symbol"));
        // push writes only to streams already open, so the test waits up to 10 seconds for the SSE
        // connection before sending the event.
        long end = System.currentTimeMillis() + 10000;
        while (iex.streamCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        iex.push("[{\"symbol\":\"AAPL\",\"bidPrice\":190.1,\"askPrice\":190.3}]");
        Tuple t = one("StreamTops");
        assertEquals("AAPL", t.getString("Symbol"));
        assertEquals(190.3, t.getDouble("AskPrice"), 1e-9);
        // SSE requests are recorded with an "sse:" prefix, which tells them apart from the REST
        // ones.
        assertTrue(iex.requests().toString(), iex.requests().stream().anyMatch(r -> r.startsWith("sse:/tops?") && r.contains("symbols=AAPL")));

        send("StreamIn", "Command", "Unsubscribe", "Type", "TOPS");
        assertEquals("Unsubscribed", status.dequeue(1, 5, TimeUnit.SECONDS).get(0).getString("Status"));
    }
}

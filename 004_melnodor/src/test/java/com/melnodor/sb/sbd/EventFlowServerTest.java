/*
 * Runs one server for the whole class from filter-map.sbapp and checks that tuples entering In
 * come out on Out only when their price exceeds 10, with total and label computed by the map. The
 * server and its uri are static and shared: they are set up once before any test and torn down
 * after all of them, while each test opens its own client and subscribes to Out before enqueuing.
 * One test enqueues over a tuple connection. The other posts a raw XML-RPC enqueue whose second
 * CSV line is malformed, expects a fault, and then shows that nothing from that request reached
 * Out.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.client.packet.Protocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server runs an EventFlow application (In -> Filter price > 10 -> Map -> Out); clients enqueue
 * over tuple connections and as CSV text (connectionless), and dequeue from Out.
 */
public class EventFlowServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ServerRunner server;
    private static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        // The application is a classpath resource found next to this test class.
        String app = EventFlowServerTest.class.getResource("filter-map.sbapp").getPath();
        server = new ServerRunner(SBDConf.EMPTY_CONF, app, tmp.newFolder().getPath());
        // startAndWait returns the port the server listens on, which every client uri in this
        // class is built from.
        uri = "sb://localhost:" + server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        // The server is shut down through the same uri the clients use, so the server must still
        // be reachable at that point.
        server.shutdown(uri);
    }

    /**
     * The tuple takes the In schema the server reports, so the field names set here must match
     * those in filter-map.sbapp.
     */
    private static Tuple tuple(StreamBaseClient client, String symbol, double price, int qty) throws Exception {
        Tuple t = client.getStreamProperties("In").getSchema().createTuple();
        t.setString("symbol", symbol);
        t.setDouble("price", price);
        t.setInt("qty", qty);
        return t;
    }

    /** The first tuple on Out after those the client has dequeued. */
    private static Tuple next(StreamBaseClient client) throws Exception {
        // Waits up to 30000 ms; any status other than GOOD fails the test instead of returning an
        // empty result.
        DequeueResult r = client.dequeue(30000);
        assertEquals(DequeueResult.GOOD, r.getStatus());
        return r.getTuple(0);
    }

    @Test
    public void filterDropsAndMapComputesOnTuplesFromATupleConnection() throws Exception {
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            client.subscribe("Out");
            client.enqueue("In", tuple(client, "IBM", 5, 3));
            client.enqueue("In", tuple(client, "IBM", 20, 3));
            // A single dequeue suffices: price 5 is dropped by the filter, so the first tuple out
            // is the price 20 one, giving total 20 × 3 = 60 and label "IBM:3".
            Tuple out = next(client);
            // The field order of Out is checked too, not just the values.
            assertArrayEquals(new String[] { "symbol", "total", "label" }, out.getSchema().getFieldNames());
            assertEquals("IBM", out.getString("symbol"));
            assertEquals(60.0, out.getDouble("total"), 0);
            assertEquals("IBM:3", out.getString("label"));
        }
    }

    @Test
    public void csvEnqueueWithAMalformedFieldIsRefusedWhole() throws Exception {
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            client.subscribe("Out");
            // the enqueue command of a connectionless client: the stream, then one CSV line per tuple
            HttpURLConnection c = (HttpURLConnection) new URL(uri.replace("sb:", "http:") + "/XMLRPC/default").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            // The protocol header carries the client protocol version, as a connectionless
            // client's request would.
            c.setRequestProperty(XmlRpcAdmin.PROTOCOL_STRING, Protocol.PROTOCOL_VERSION_STRING);
            try (OutputStream os = c.getOutputStream()) {
                // The first CSV line is valid and the second has "abc" where price belongs.
                os.write(("<?xml version=\"1.0\"?><methodCall><methodName>enqueue</methodName><params>"
                        + "<param><value>In</value></param><param><value>ORCL,30,1</value></param>"
                        + "<param><value>ORCL,abc,1</value></param></params></methodCall>").getBytes(StandardCharsets.UTF_8));
            }
            String response;
            try (InputStream is = c.getInputStream()) {
                response = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The response text is the assertion message, so a failure shows what the server
            // answered.
            assertTrue(response, response.contains("<fault>") && response.contains("Field price") && response.contains("abc"));

            StreamBaseClient connectionless = new StreamBaseClient(uri);
            connectionless.enableConnectionlessEnqueue(true);
            // Had the valid ORCL,30,1 line been enqueued, it would pass the filter (30 > 10) and
            // arrive first; getting MSFT next shows the whole request was refused. MSFT gives 12.5
            // × 2 = 25.
            connectionless.enqueue("In", tuple(connectionless, "MSFT", 12.5, 2));
            connectionless.close();
            Tuple out = next(client);
            assertEquals("MSFT", out.getString("symbol"));
            assertEquals(25.0, out.getDouble("total"), 0);
            assertEquals("MSFT:2", out.getString("label"));
        }
    }
}

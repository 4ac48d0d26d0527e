/*
 * Drives the legacy reader and writer, running in Legacy.sbapp, through one broker, one JMS
 * session and one server that every test shares. Messages for the reader are sent straight to its
 * queues with the test's session and read back from the FromReader stream. Tuples for the writer
 * are enqueued on ToWriter and received by consumers on the target queues. Commands on
 * ReaderCommand and EMSCommand, and the status tuples that follow them, check connection control.
 * Because the tests share queues and the running application, a message one test leaves unconsumed
 * can be seen by another.
 */
package com.melnodor.sb.adapter.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy JMS Reader and Writer (Legacy.sbapp, configured by legacy-reader.xml and legacy-writer.xml)
 * against the test broker.
 */
public class LegacyJMSTest {
    private static Broker broker;
    private static SBServerManager server;
    private static Connection connection;
    private static Session session;

    @BeforeClass
    public static void start() throws Exception {
        // Broker's constructor sets jms.test.url before the server starts. The application text
        // gets the URL substituted separately by broker.text.
        broker = new Broker();
        connection = broker.connect();
        session = broker.session(connection);
        // the configuration files are operator resources, found in the directory beside this class
        String resources = new File(LegacyJMSTest.class.getResource("legacy-reader.xml").toURI()).getParent();
        // The server configuration names that directory as its operator resource search directory.
        // The application is loaded from text in which ${jms.test.url} is already replaced by the
        // broker URL.
        server = TestServer.start("<streambase-configuration><global><operator-resource-search directory=\"" + resources
                + "\"/></global></streambase-configuration>", broker.text(LegacyJMSTest.class, "Legacy.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server is shut down before the connection and the broker it uses are closed.
        server.shutdownServer();
        connection.close();
        broker.close();
    }

    @Test
    public void readerEmitsMapMessagesWithTheirHeaderAndProperty() throws Exception {
        session.createProducer(session.createQueue("legacy.in")).send(map("IBM", 2.5, "c1", "ext"));
        // Waits up to 10 seconds for one tuple, and get(0) fails if none came.
        Tuple t = server.getDequeuer("FromReader").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        // The message field is Symbol but the tuple field is symbol, corr comes from the
        // JMSCorrelationID header and source from the Source property. These asserts therefore
        // check the reader's field, header and property mappings.
        assertEquals("IBM", t.getString("symbol"));
        assertEquals(2.5, t.getDouble("price"), 0);
        assertEquals("c1", t.getString("corr"));
        assertEquals("ext", t.getString("source"));
    }

    @Test
    public void readerEmitsTheTextOfTextMessages() throws Exception {
        session.createProducer(session.createQueue("legacy.textin")).send(session.createTextMessage("hello"));
        assertEquals(Arrays.asList("hello"), TestServer.next(server, "FromReader", "symbol", 1));
    }

    @Test
    public void readerDisconnectsAndConnectsOnCommand() throws Exception {
        server.getEnqueuer("ReaderCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Disconnect\",\"server\":\"amq\"}");
        // After the disconnect, the MSFT message sent next stays on legacy.in, and the one-second
        // dequeue must find nothing.
        assertEquals(Arrays.asList("Disconnected"), TestServer.next(server, "ReaderStatus", "status", 1));
        session.createProducer(session.createQueue("legacy.in")).send(map("MSFT", 1, null, null));
        assertTrue(server.getDequeuer("FromReader").dequeue(1, 1, TimeUnit.SECONDS).isEmpty());
        server.getEnqueuer("ReaderCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Connect\"}");
        // Reconnecting reports Connecting then Connected, and only then is the held MSFT message
        // delivered.
        assertEquals(Arrays.asList("Connecting", "Connected"), TestServer.next(server, "ReaderStatus", "status", 2));
        assertEquals(Arrays.asList("MSFT"), TestServer.next(server, "FromReader", "symbol", 1));
    }

    @Test
    public void writerSendsMapMessagesWithTheDestinationsSettings() throws Exception {
        try (MessageConsumer consumer = session.createConsumer(session.createQueue("legacy.map"))) {
            toWriter("amq", "legacy.map");
            // The consumer exists before the tuple is enqueued and waits up to 10 seconds. The
            // tuple's price 1.5, corr c1 and source test come from toWriter.
            MapMessage m = (MapMessage) consumer.receive(10000);
            assertEquals("IBM", m.getString("Symbol"));
            assertEquals(1.5, m.getDouble("price"), 0);
            assertEquals("c1", m.getJMSCorrelationID());
            assertEquals("test", m.getStringProperty("Source"));
            // Priority 7 and PERSISTENT differ from DestinationConfig's defaults of 4 and
            // NON_PERSISTENT, so they must come from the writer's configuration for legacy.map.
            assertEquals(7, m.getJMSPriority());
            assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
        }
    }

    @Test
    public void writerSendsTextMessages() throws Exception {
        try (MessageConsumer consumer = session.createConsumer(session.createQueue("legacy.text"))) {
            toWriter("amq", "legacy.text");
            assertEquals("IBM", ((TextMessage) consumer.receive(10000)).getText());
        }
    }

    @Test
    public void writerRoutesByServerAndDestinationName() throws Exception {
        try (MessageConsumer map = session.createConsumer(session.createQueue("legacy.map"));
                MessageConsumer text = session.createConsumer(session.createQueue("legacy.text"));
                MessageConsumer other = session.createConsumer(session.createQueue("legacy.other"))) {
            // no destination: every destination of the server
            toWriter("amq", null);
            assertTrue(map.receive(10000) instanceof MapMessage);
            assertTrue(text.receive(10000) instanceof TextMessage);
            // a destination not configured: created with the default destination's settings
            toWriter("amq", "legacy.other");
            assertTrue(other.receive(10000) instanceof MapMessage);
            // a server not configured: dropped
            toWriter("nosuch", "legacy.map");
            // Nothing is expected here, so a one-second wait is enough.
            assertNull(map.receive(1000));
        }
    }

    @Test
    public void emsReaderRefusesAnotherProvidersConnections() throws Exception {
        // The exception is optional. If one is thrown it must carry the retries message, and
        // either way the status stream must report the failed attempt.
        try {
            server.getEnqueuer("EMSCommand").enqueue(JSONTupleMaker.MAKER, "{\"command\":\"Connect\"}");
        } catch (RuntimeException | StreamBaseException e) {
            // the reader reports giving up on its error port too, which the server hands back to the enqueuer
            assertTrue(e.getMessage(), e.getMessage().contains("Exceeded number of connection retries for JMS Server amq"));
        }
        assertEquals(Arrays.asList("Connecting", "Connection Failed"), TestServer.next(server, "EMSReaderStatus", "status", 2));
    }

    private static MapMessage map(String symbol, double price, String corr, String source) throws Exception {
        MapMessage m = session.createMapMessage();
        m.setString("Symbol", symbol);
        m.setDouble("price", price);
        m.setJMSCorrelationID(corr);
        // A null source leaves the Source property unset, whereas a null corr is still set on the
        // header.
        if (source != null) {
            m.setStringProperty("Source", source);
        }
        return m;
    }

    /**
     * Builds the writer's tuple as JSON, where __JMSServerName and __JMSDestinationName choose the
     * target. A null destination is written as JSON null, not as the string "null".
     */
    private static void toWriter(String serverName, String destination) throws Exception {
        server.getEnqueuer("ToWriter").enqueue(JSONTupleMaker.MAKER, "{\"symbol\":\"IBM\",\"price\":1.5,\"corr\":\"c1\","
                + "\"source\":\"test\",\"__JMSServerName\":\"" + serverName + "\",\"__JMSDestinationName\":"
                + (destination == null ? "null" : "\"" + destination + "\"") + "}");
    }
}

/*
 * Runs the EBS Live XML input against a Feed on this machine that accepts the adapter's TCP
 * sessions and writes XML lines to the newest one. The application gets the feed's port and a port
 * where nothing listens, so one adapter connects and another keeps failing. Tests write
 * rates_update messages and read nested tuples from Rates, send commands on EbsCmd and read
 * EbsStatus, and check RefusedStatus and a typecheck failure. One server and feed serve every
 * test, so feed.awaitSession must run after each new connection before feed.send has a session to
 * write to.
 */
package com.melnodor.sb.adapter.ebslivexml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EBS Live XML input against a feed on this machine: rates updates, commands, status, a refused server.
 */
public class EBSLiveXMLInputTest {
    /**
     * A heartbeat has a type but no content.
     */
    private static final String HEARTBEAT = "<rates_update type=\"heartbeat\"></rates_update>";
    private static Feed feed;
    private static int refused;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        feed = new Feed();
        // Binding port 0 and closing the socket at once leaves a free port number where no server
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            refused = s.getLocalPort();
        }
        server = TestApp.start(EBSLiveXMLInputTest.class, "EBS.sbapp", feed.port(), refused);
        // send writes to the session that awaitSession set, so this wait must come before any
        // message is written.
        feed.awaitSession();
        Tuple s = server.getDequeuer("EbsStatus").dequeue(1).get(0);
        assertEquals("Connected", s.getString("action"));
        assertEquals("Connected to 127.0.0.1:" + feed.port(), s.getString("message"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        feed.close();
    }

    /**
     * Builds one message with two update_element entries: EUR/USD with a best and a deal detail,
     * and USD/JPY with no detail. The amounts text is padded with spaces and a tab, which the
     * adapter splits into a list.
     */
    private static String update(int seq, String bid) {
        return "<rates_update type=\"update\"><sequence_number>" + seq + "</sequence_number><msg_date>2026-12-17</msg_date>"
            + "<msg_time>10:15:30.250</msg_time><update_element><description>EUR/USD</description>"
            + "<update_detail type=\"best\"><bid>" + bid + "</bid><offer>1.0844</offer><amounts> 1 2\t3 </amounts>"
            + "<count>4</count><volume>12.5</volume><price_date>2026-12-16</price_date></update_detail>"
            + "<update_detail type=\"deal\"><price>1.0843</price></update_detail></update_element>"
            + "<update_element><description>USD/JPY</description></update_element></rates_update>";
    }

    @Test
    public void ratesUpdatesBecomeTuples() throws Exception {
        Dequeuer rates = server.getDequeuer("Rates");
        // heartbeats keep the session alive and give no tuple
        feed.send(HEARTBEAT);
        feed.send(update(7, "1.0842"));
        Tuple t = rates.dequeue(1).get(0);
        assertEquals("update", t.getString("type"));
        assertEquals(7, t.getInt("sequence_number"));
        // Dates and times are parsed in the local time zone; msg_time alone counts from the start
        // of the epoch day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17").getTime(), t.getTimestamp("msg_date").toMsecs());
        assertEquals(new SimpleDateFormat("HH:mm:ss.SSS").parse("10:15:30.250").getTime(), t.getTimestamp("msg_time").toMsecs());
        List<?> elements = t.getList("update_element");
        assertEquals(2, elements.size());
        Tuple eurusd = (Tuple) elements.get(0);
        assertEquals("EUR/USD", eurusd.getString("description"));
        List<?> details = eurusd.getList("update_detail");
        assertEquals(2, details.size());
        Tuple best = (Tuple) details.get(0);
        assertEquals("best", best.getString("type"));
        assertEquals("1.0842", best.getString("bid"));
        assertEquals("1.0844", best.getString("offer"));
        assertEquals(Arrays.asList("1", "2", "3"), best.getList("amounts"));
        assertEquals(4, best.getInt("count"));
        assertEquals(12.5, best.getDouble("volume"), 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16").getTime(), best.getTimestamp("price_date").toMsecs());
        assertEquals("1.0843", ((Tuple) details.get(1)).getString("price"));
        // An element with no detail yields an empty list rather than null.
        assertTrue(((Tuple) elements.get(1)).getList("update_detail").isEmpty());

        // a message with an unknown tag or a bad value is dropped; the session goes on
        feed.send("<rates_update type=\"update\"><spread>2</spread></rates_update>");
        // Each of the three messages is dropped: an unknown spread tag, a date not in yyyy-MM-dd
        // form, and whitespace text before sequence_number.
        feed.send("<rates_update type=\"update\"><msg_date>17.12.2026</msg_date></rates_update>");
        feed.send("<rates_update type=\"update\"> <sequence_number>1</sequence_number></rates_update>");
        feed.send(update(8, "1.0850"));
        // Asking for two tuples yields one, sequence 8, which shows that the three bad messages
        // gave no tuple.
        List<Tuple> next = rates.dequeue(2);
        assertEquals(1, next.size());
        assertEquals(8, next.get(0).getInt("sequence_number"));
    }

    @Test
    public void aMessageWithoutTypeIsDroppedAndTheSessionGoesOn() throws Exception {
        feed.send("<rates_update><sequence_number>1</sequence_number></rates_update>");
        feed.send(update(10, "1.0870"));
        assertEquals(10, server.getDequeuer("Rates").dequeue(1).get(0).getInt("sequence_number"));
    }

    @Test
    public void commandsDisconnectAndConnect() throws Exception {
        Enqueuer cmd = server.getEnqueuer("EbsCmd");
        Dequeuer status = server.getDequeuer("EbsStatus");
        // One tuple is reused, its Command field set by name before each enqueue.
        Tuple c = cmd.getSchema().createTuple();
        c.setString("Command", "Disconnect");
        cmd.enqueue(c);
        Tuple s = status.dequeue(1).get(0);
        assertEquals("Disconnected", s.getString("action"));
        assertEquals("Disconnected from 127.0.0.1:" + feed.port(), s.getString("message"));
        // closedByAdapter waits up to five seconds for end of stream or a reset on the feed's side
        // of the session.
        assertTrue(feed.closedByAdapter());

        // unknown commands are ignored
        c.setString("Command", "restart");
        cmd.enqueue(c);
        // CONNECT in upper case works like Disconnect, while restart is ignored.
        c.setString("Command", "CONNECT");
        cmd.enqueue(c);
        // The reconnect opens a new session, which must be taken before send can write to it.
        feed.awaitSession();
        feed.send(update(9, "1.0860"));
        assertEquals(9, server.getDequeuer("Rates").dequeue(1).get(0).getInt("sequence_number"));
    }

    @Test
    public void aRefusedConnectionIsRetriedAndReported() throws Exception {
        // Two Failed statuses within five seconds show that the adapter retries the refused port,
        // with the port in each message.
        List<Tuple> s = server.getDequeuer("RefusedStatus").dequeue(2, 5, TimeUnit.SECONDS);
        assertEquals(2, s.size());
        for (Tuple t : s) {
            assertEquals("Failed", t.getString("action"));
            assertEquals("Could not start connection: Error establishing TCP connection to host 127.0.0.1, port " + refused,
                t.getString("message"));
        }
    }

    @Test
    public void aCommandPortNeedsACommandField() throws Exception {
        // Renames the Command field of the command port to Verb in the application text, which
        // must then fail typecheck.
        String app = TestApp.text(EBSLiveXMLInputTest.class, "EBS.sbapp", feed.port(), refused)
            .replace("<field name=\"Command\" type=\"string\"/>", "<field name=\"Verb\" type=\"string\"/>");
        String msg = TestApp.typecheckError(app);
        assertTrue(msg, msg.contains("Expected a string field named 'Command' in the Command Input Port Schema"));
    }
}

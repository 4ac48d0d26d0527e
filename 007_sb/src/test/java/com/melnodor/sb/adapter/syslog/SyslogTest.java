/*
 * Tests a syslog input adapter in Syslog.sbapp by sending UDP datagrams over loopback to two ports
 * picked at start-up and reading the parsed tuples. The adapter on port receives only between a
 * connect and a disconnect command sent on Commands, and reports each on Status. The adapter on
 * rawPort gets no command from these tests and is expected to keep only the raw text. Tests that
 * use port connect at their start and disconnect at their end, so the shared server is left
 * disconnected in any test order. The typecheck test loads SyslogOne.sbapp with chosen input
 * fields and parameters.
 */
package com.melnodor.sb.adapter.syslog;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Syslog Input adapter in Syslog.sbapp, fed by a loopback UDP sender: RFC 5424 and RFC 3164 messages parsed,
 * connecting and disconnecting by command with status, an unknown command, raw messages; typecheck errors.
 */
public class SyslogTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    private static int port;
    private static int rawPort;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestApps.freePort();
        rawPort = TestApps.freePort();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "Syslog.sbapp", dir.getRoot(), "default", "PORT", port, "RAWPORT", rawPort);
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    private static void send(int to, String message) throws Exception {
        // Sends the message as one UTF-8 datagram from a fresh socket, which is closed on return.
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), to));
        }
    }

    private static void command(String command) throws Exception {
        // A command tuple holds a command string and a list of parameters, empty here.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { command, Collections.emptyList() });
    }

    @Test
    public void messagesAreParsedWhileConnected() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        Dequeuer messages = server.getDequeuer("Messages");
        command("connect");
        Tuple up = status.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        // The connected event lists the port in its info field, e.g. "event connected [5514]".
        assertEquals("event connected [" + port + "]", up.getString("type") + " " + up.getString("action") + " "
                + up.getList("info"));
        send(port, "<165>1 2003-10-11T22:14:15.003Z mymachine.example.com evntslog - ID47 [exampleSDID@32473 "
                + "iut=\"3\" eventSource=\"App \\\"x\\\"\"][other a=\"b\"] An application event");
        Tuple t = messages.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        // Priority 165 = 20 * 8 + 5, so facility 20 and severity 5.
        assertEquals(165, t.getInt("priority"));
        assertEquals(20, t.getInt("facility"));
        assertEquals(5, t.getInt("severity"));
        assertEquals(OffsetDateTime.parse("2003-10-11T22:14:15.003Z").toInstant().toEpochMilli(),
                t.getTimestamp("timestamp").toMsecs());
        assertEquals("mymachine.example.com evntslog ID47 An application event", t.getString("hostname") + " "
                + t.getString("appName") + " " + t.getString("msgID") + " " + t.getString("msg"));
        // The nil value "-" in the PROCID position gives a null field.
        assertTrue(t.isNull("procID"));
        List<?> sd = t.getList("structuredData");
        assertEquals(2, sd.size());
        Tuple first = (Tuple) sd.get(0);
        assertEquals("exampleSDID@32473", first.getString("id"));
        // Takes the second param of the first element; the escaped quotes around x in the message
        // come back unescaped.
        Tuple param = (Tuple) first.getList("params").get(1);
        assertEquals("eventSource=App \"x\"", param.getString("name") + "=" + param.getString("value"));

        // An RFC 3164 message: priority 34 = 4 * 8 + 2, and su[123] splits into app name su and
        // process id 123.
        send(port, "<34>Oct  1 22:14:15 mymachine su[123]: 'su root' failed");
        t = messages.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("4 2 mymachine su 123 'su root' failed", t.getInt("facility") + " " + t.getInt("severity") + " "
                + t.getString("hostname") + " " + t.getString("appName") + " " + t.getString("procID") + " "
                + t.getString("msg"));
        assertEquals("<34>Oct  1 22:14:15 mymachine su[123]: 'su root' failed", t.getString("rawMessage"));

        // Text without a priority header still becomes a tuple, with the whole text as msg.
        send(port, "no header");
        assertEquals("no header", messages.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("msg"));

        command("disconnect");
        assertEquals("disconnected", status.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("action"));
        send(port, "<13>1 - - - - - - late");
        // After disconnect, a datagram produces no tuple within one second.
        assertEquals(0, messages.dequeue(1, 1, TimeUnit.SECONDS).size());

        command("jump");
        // An unknown command is reported on Errors, not on Status.
        assertThat(server.getDequeuer("Errors").dequeue(1, 10, TimeUnit.SECONDS).get(0).toString(),
                containsString("Unrecognized command: jump"));
    }

    @Test
    public void unclosedStructuredDataEndsTheMessage() throws Exception {
        Dequeuer status = server.getDequeuer("Status");
        Dequeuer messages = server.getDequeuer("Messages");
        command("connect");
        assertEquals("connected", status.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("action"));
        // Structured data is opened but never closed; the element id is still taken and the
        // message still yields a tuple.
        send(port, "<13>1 - host app - - [x@1 a=\"b\" text");
        Tuple t = messages.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("x@1", ((Tuple) t.getList("structuredData").get(0)).getString("id"));
        // The next message parses normally, so the unclosed bracket does not affect later input.
        send(port, "<13>1 - host app - - - next");
        assertEquals("next", messages.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("msg"));
        command("disconnect");
        assertEquals("disconnected", status.dequeue(1, 10, TimeUnit.SECONDS).get(0).getString("action"));
    }

    @Test
    public void unparsedMessagesKeepOnlyTheText() throws Exception {
        Tuple t = null;
        // Resends up to 50 times, 200 ms apart, since a datagram sent before the raw adapter is
        // listening is lost.
        for (int i = 0; i < 50 && t == null; i++) {
            send(rawPort, "<13>1 - host app - - - text");
            List<Tuple> got = server.getDequeuer("RawMessages").dequeue(1, 200, TimeUnit.MILLISECONDS);
            t = got.isEmpty() ? null : got.get(0);
        }
        assertEquals("<13>1 - host app - - - text", t.getString("rawMessage"));
        // The raw adapter leaves the parsed fields null.
        assertTrue(t.isNull("priority"));
        assertTrue(t.isNull("hostname"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // A parameter snippet with a valid UDP port, separate from the static port field it hides
        // here.
        String port = "<param name=\"udpPort\" value=\"5514\"/>";
        String list = "<field name=\"params\" type=\"list\"><element-type type=\"string\"/></field>";
        // FIELD sets the command input's schema and PARAMS the adapter parameters; port 0 is
        // rejected.
        assertThat(TestApps.loadFails(server, "SyslogOne.sbapp", dir.getRoot(), "port", "FIELD",
                "<field name=\"command\" type=\"string\"/>" + list, "PARAMS", "<param name=\"udpPort\" value=\"0\"/>"),
                containsString("Port number must be in the inclusive range 1-65535"));
        assertThat(TestApps.loadFails(server, "SyslogOne.sbapp", dir.getRoot(), "nocommand", "FIELD", list,
                "PARAMS", port),
                containsString("Expected a field in the input schema to contains a field named 'command'"));
        // A field named Command of type int is found and reported as the wrong type.
        assertThat(TestApps.loadFails(server, "SyslogOne.sbapp", dir.getRoot(), "commandtype", "FIELD",
                "<field name=\"Command\" type=\"int\"/>" + list, "PARAMS", port),
                containsString("Expected the 'Command' field of the input schema to be of type STRING"));
        // params declared as a string instead of a list of strings is rejected.
        assertThat(TestApps.loadFails(server, "SyslogOne.sbapp", dir.getRoot(), "params", "FIELD",
                "<field name=\"command\" type=\"string\"/><field name=\"params\" type=\"string\"/>", "PARAMS", port),
                containsString("Expected the 'params' field of the input schema to be of type LIST(STRING)"));
    }
}

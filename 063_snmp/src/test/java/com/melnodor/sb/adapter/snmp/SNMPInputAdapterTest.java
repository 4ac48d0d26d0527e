/*
 * Tests an SNMP input adapter by loading SNMP.sbapp with its PORT token set to a free UDP port,
 * then sending traps and informs from an SNMP4J agent on loopback and reading the resulting tuples
 * from the Traps stream and connect/disconnect events from Events. The server, agent and port are
 * created once for the class, while containers are started before and stopped after each test.
 * Each start must yield one "connected" event, which is consumed there so that later event() calls
 * see only the test's own events. Commands enqueued on Commands close and reopen the adapter's
 * port. SNMPOne.sbapp is loaded under other container names to check that bad ports and command
 * schemas fail typecheck.
 */
package com.melnodor.sb.adapter.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.net.DatagramSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP Input Adapter of SNMP.sbapp, sent v1 and v2c traps and informs by an SNMP4J agent on loopback;
 * connect/disconnect commands and their events; typecheck errors.
 */
public class SNMPInputAdapterTest {
    /**
     * One folder serves the whole class; TestApps writes the token-replaced copies of each
     * application here before loading them.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * Sent as the value of snmpTrapOID in every v2c PDU, so binding 1 of the emitted tuple must
     * equal its string form.
     */
    private static final OID TRAP_OID = new OID("1.3.6.1.4.1.9999.0.1");
    /**
     * Names the binding that carries each test's text, which is binding 2 because sysUpTime and
     * snmpTrapOID come first.
     */
    private static final OID TEXT_OID = new OID("1.3.6.1.4.1.9999.1.1");
    private static SBServerManager server;
    private static Snmp agent;
    /**
     * UDP port the adapter listens on; target() aims every PDU at it.
     */
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the system choose a free UDP port; the socket is closed at once so
        // the adapter can bind the same number.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        // The agent has its own ephemeral UDP port; listen() lets it receive the adapter's answers
        // to informs.
        agent = new Snmp(new DefaultUdpTransportMapping());
        agent.listen();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The PORT token in SNMP.sbapp becomes the chosen port, and the copy is loaded into
        // container "default".
        TestApps.load(server, "SNMP.sbapp", dir.getRoot(), "default", "PORT", port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // server stays null if getEmbeddedServer failed, so shutdown is attempted only on a server
        // that exists.
        if (server != null) {
            server.shutdownServer();
        }
        agent.close();
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
        // Consuming the start-up event here keeps Events empty for the test, which matters where a
        // test expects no event at all.
        assertEquals("connected", event().getString("action"));
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    private static Tuple event() throws Exception {
        // Waits up to 10 seconds for one tuple; the size check turns a timeout into a clear
        // failure instead of an index error.
        List<Tuple> events = server.getDequeuer("Events").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        return events.get(0);
    }

    private static CommunityTarget target(int version) {
        return target(version, "127.0.0.1");
    }

    /**
     * The address uses the "host/port" form UdpAddress parses; the 3000 ms timeout bounds how long
     * send waits for an inform's answer, since traps get none.
     */
    private static CommunityTarget target(int version, String host) {
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString("public"));
        target.setAddress(new UdpAddress(host + "/" + port));
        target.setVersion(version);
        target.setTimeout(3000);
        return target;
    }

    /**
     * v2c traps and informs put sysUpTime and snmpTrapOID first, so the bindings are always
     * sysUpTime, TRAP_OID, text at indexes 0, 1, 2.
     */
    private static PDU v2c(int type, String text) {
        PDU pdu = new PDU();
        pdu.setType(type);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(500)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, TRAP_OID));
        pdu.add(new VariableBinding(TEXT_OID, new OctetString(text)));
        return pdu;
    }

    private static void command(String command) throws Exception {
        // The first value is the command and the second an empty parameter list, matching the
        // command and params fields the adapter checks at typecheck.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { command, Collections.emptyList() });
    }

    @Test
    public void v2cTrapBecomesATuple() throws Exception {
        PDU pdu = v2c(PDU.TRAP, "disk full");
        agent.send(pdu, target(SnmpConstants.version2c));
        Tuple trap = server.getDequeuer("Traps").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("TRAP", trap.getString("type"));
        // The agent assigns the request ID during send, so it is read from the PDU afterwards.
        assertEquals(pdu.getRequestID().toInt(), trap.getInt("requestID"));
        assertEquals("Success", trap.getString("errorStatus"));
        // Only v1 traps carry an enterprise OID, so it is null for v2c.
        assertTrue(trap.isNull("enterpriseOID"));
        List<Tuple> bindings = trap.getList("variableBindings");
        // Three bindings: sysUpTime, snmpTrapOID and the text.
        assertEquals(3, bindings.size());
        assertEquals(TRAP_OID.toString(), bindings.get(1).getString("value"));
        assertEquals(TEXT_OID.toString(), bindings.get(2).getString("oid"));
        assertEquals("OCTET STRING", bindings.get(2).getString("type"));
        assertEquals("disk full", bindings.get(2).getString("value"));
    }

    @Test
    public void aTrapToAnotherAddressOfThisHostIsHeard() throws Exception {
        // 127.0.0.2 stands in for an interface other than 127.0.0.1
        agent.send(v2c(PDU.TRAP, "from afar"), target(SnmpConstants.version2c, "127.0.0.2"));
        List<Tuple> traps = server.getDequeuer("Traps").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, traps.size());
        assertEquals("from afar", traps.get(0).<Tuple>getList("variableBindings").get(2).getString("value"));
    }

    @Test
    public void v1TrapCarriesTheAgentFields() throws Exception {
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.setEnterprise(new OID("1.3.6.1.4.1.9999"));
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setSpecificTrap(7);
        pdu.setAgentAddress(new IpAddress("10.1.2.3"));
        pdu.setTimestamp(1234);
        agent.send(pdu, target(SnmpConstants.version1));
        Tuple trap = server.getDequeuer("Traps").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("V1TRAP", trap.getString("type"));
        assertEquals("10.1.2.3", trap.getString("address"));
        assertEquals("1.3.6.1.4.1.9999", trap.getString("enterpriseOID"));
        assertEquals(PDUv1.ENTERPRISE_SPECIFIC, trap.getInt("genericTrap"));
        assertEquals(7, trap.getInt("specificTrap"));
        // TimeTicks count hundredths of a second, so a timestamp of 1234 becomes 1234 × 10 = 12340
        // ms of uptime.
        assertEquals(12340L, trap.getTimestamp("uptime").toMsecs());
        // No bindings were added to this v1 PDU, so the list is empty.
        assertEquals(0, trap.getList("variableBindings").size());
    }

    @Test
    public void informIsAnsweredAndNotEmitted() throws Exception {
        // An inform is confirmed, so send blocks until the response arrives or the 3000 ms timeout
        // passes; a null response would mean no answer.
        ResponseEvent answer = agent.send(v2c(PDU.INFORM, "ack me"), target(SnmpConstants.version2c));
        assertNotNull(answer.getResponse());
        assertEquals(PDU.RESPONSE, answer.getResponse().getType());
        assertEquals(PDU.noError, answer.getResponse().getErrorStatus());
        // A one-second wait that returns nothing shows the inform was answered but not emitted as
        // a tuple.
        assertEquals(0, server.getDequeuer("Traps").dequeue(1, 1, TimeUnit.SECONDS).size());
    }

    @Test
    public void commandsCloseAndReopenThePort() throws Exception {
        Dequeuer traps = server.getDequeuer("Traps");
        // "Disconnect" here and "connect" below differ in case, so either spelling is accepted.
        command("Disconnect");
        Tuple closed = event();
        assertEquals("disconnected", closed.getString("action"));
        assertEquals("event", closed.getString("type"));
        assertEquals(Collections.singletonList("Address: 0.0.0.0/" + port), closed.getList("info"));
        agent.send(v2c(PDU.TRAP, "lost"), target(SnmpConstants.version2c));
        // Traps sent while the port is closed are lost, not queued for after reconnecting.
        assertEquals(0, traps.dequeue(1, 1, TimeUnit.SECONDS).size());

        command("connect");
        assertEquals("connected", event().getString("action"));
        agent.send(v2c(PDU.TRAP, "heard"), target(SnmpConstants.version2c));
        assertEquals("heard", traps.dequeue(1, 10, TimeUnit.SECONDS).get(0).<Tuple>getList("variableBindings").get(2)
                .getString("value"));

        // reported on the operator's error output (which the server may hand back to the enqueuer); the port
        // stays open
        for (String bad : new String[] { "restart", null }) {
            // The enqueue may return normally or throw; only a thrown exception is checked, and
            // its message must name the bad command or the null field.
            try {
                command(bad);
            } catch (Exception reported) {
                assertTrue(reported.getMessage(), reported.getMessage().contains(bad == null
                        ? "Field command should not be null" : "Unrecognized command: restart"));
            }
        }
        // Neither bad command produced an event, so the adapter neither disconnected nor
        // reconnected.
        assertEquals(0, server.getDequeuer("Events").dequeue(1, 1, TimeUnit.SECONDS).size());
        agent.send(v2c(PDU.TRAP, "still"), target(SnmpConstants.version2c));
        assertEquals(1, traps.dequeue(1, 10, TimeUnit.SECONDS).size());
    }

    @Test
    public void badPortsAndCommandSchemasFailTypecheck() throws Exception {
        String commandFields = "<field name=\"Command\" type=\"string\"/>"
                + "<field name=\"Params\" type=\"list\"><element-type type=\"string\"/></field>";
        // loadFails joins the messages of the failure and its causes; FIELDS fills the command
        // schema and PARAMS the adapter parameters, here a udpPort of 0, below the 1-65535 range.
        assertTrue(TestApps.loadFails(server, "SNMPOne.sbapp", dir.getRoot(), "port", "FIELDS", commandFields,
                "PARAMS", "<param name=\"udpPort\" value=\"0\"/>")
                .contains("Port number must be in the inclusive range 1-65535"));
        // Port 1162 is valid, so each of the next loads can fail only on its command schema; each
        // uses its own container name and so its own file.
        String udp = "<param name=\"udpPort\" value=\"1162\"/>";
        assertTrue(TestApps.loadFails(server, "SNMPOne.sbapp", dir.getRoot(), "nocommand", "FIELDS",
                "<field name=\"cmd\" type=\"string\"/>", "PARAMS", udp)
                .contains("Expected a field in the input schema to contains a field named 'command' or 'Command'"));
        assertTrue(TestApps.loadFails(server, "SNMPOne.sbapp", dir.getRoot(), "intcommand", "FIELDS",
                "<field name=\"command\" type=\"int\"/>", "PARAMS", udp)
                .contains("Expected the 'command' field of the input schema to be of type STRING"));
        assertTrue(TestApps.loadFails(server, "SNMPOne.sbapp", dir.getRoot(), "params", "FIELDS",
                "<field name=\"Command\" type=\"string\"/><field name=\"Params\" type=\"string\"/>", "PARAMS", udp)
                .contains("Expected the 'Params' field of the input schema to be of type LIST(STRING)"));
    }
}

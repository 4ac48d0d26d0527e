/*
 * Runs SMPP.sbapp and SMSC.sbapp (in container smsc) in one embedded server, next to a Cloudhopper
 * SMPP server on a free loopback port. Its ReceiptSmsc handler records each submit_sm in submitted
 * and sends a delivery receipt for it from the receipts thread. Before each test submitted is
 * cleared and the containers start. A test then drives the Control and Messages input streams and
 * reads ControlStatus, DataStatus and smsc.SimStatus through await, which drops tuples until one
 * has the Status wanted. After each test a disconnect without an instance, and the error it gets,
 * must come before the containers stop, for the reason given there.
 */
package com.melnodor.sb.adapter.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppServerConfiguration;
import com.cloudhopper.smpp.SmppServerHandler;
import com.cloudhopper.smpp.SmppServerSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppServer;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.pdu.BaseBindResp;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.SmppProcessingException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMPP.sbapp: the SMPP operator, answered by the SMSC Simulator operator of SMSC.sbapp; the SMPP operator against an SMSC of this
 * test on loopback that records each submit_sm and sends a delivery receipt for it; connection management
 * (connect, list, disconnect, reconnect from the stored settings, refused binds and their retries) and messages
 * that cannot be sent.
 */
public class SMPPTest {
    /**
     * A JUnit class rule: the folder exists before startServers and is deleted after the class;
     * TestApps.load gets its root.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    private static DefaultSmppServer smsc;
    private static int smscPort;
    private static int simPort;
    /**
     * submit_sm PDUs in arrival order, read by the tests with a timeout.
     */
    private static final LinkedBlockingQueue<SubmitSm> submitted = new LinkedBlockingQueue<>();
    /**
     * One thread, so receipts go out one at a time in the order of the submits.
     */
    private static final ExecutorService receipts = Executors.newSingleThreadExecutor();

    /** An SMSC that accepts any bind, answers submit_sm with message ids m1, m2 ... and then sends a receipt. */
    private static class ReceiptSmsc implements SmppServerHandler {
        /**
         * One counter for all sessions: the first submit gets m1, the next m2.
         */
        private final AtomicInteger ids = new AtomicInteger();

        /**
         * Throwing nothing accepts every bind request.
         */
        @Override
        public void sessionBindRequested(Long sessionId, SmppSessionConfiguration config, BaseBind bindRequest) {
        }

        @Override
        public void sessionCreated(Long sessionId, final SmppServerSession session, BaseBindResp response) {
            // serverReady starts the session with this handler for the PDUs the client sends.
            session.serverReady(new DefaultSmppSessionHandler() {
                @Override
                public PduResponse firePduRequestReceived(PduRequest request) {
                    // For a SubmitSm, createResponse gives a SubmitSmResp, which the cast below
                    // relies on.
                    PduResponse response = request.createResponse();
                    if (request instanceof SubmitSm) {
                        final SubmitSm sm = (SubmitSm) request;
                        final String id = "m" + ids.incrementAndGet();
                        ((SubmitSmResp) response).setMessageId(id);
                        submitted.add(sm);
                        // The receipt is sent off the session's thread, so the response is
                        // returned first; the 100 ms sleep gives it time to go out.
                        receipts.submit(() -> {
                            DeliverSm receipt = new DeliverSm();
                            receipt.setEsmClass(SmppConstants.ESM_CLASS_MT_SMSC_DELIVERY_RECEIPT);
                            // The receipt goes back the other way: from the destination to the
                            // source of the submit.
                            receipt.setSourceAddress(sm.getDestAddress());
                            receipt.setDestAddress(sm.getSourceAddress());
                            // The text carries the message id, stat DELIVRD, err 000 and the
                            // submitted text, which the tests read back as DeliveryStatus,
                            // DeliveryErrorCode and DeliveryText.
                            receipt.setShortMessage(("id:" + id + " sub:001 dlvrd:001 submit date:2401011200 "
                                    + "done date:2401011201 stat:DELIVRD err:000 text:"
                                    + new String(sm.getShortMessage(), StandardCharsets.UTF_8))
                                    .getBytes(StandardCharsets.UTF_8));
                            Thread.sleep(100);
                            // Waits up to 5000 ms for the client's response to the receipt.
                            return session.sendRequestPdu(receipt, 5000, false);
                        });
                    }
                    return response;
                }
            });
        }

        @Override
        public void sessionDestroyed(Long sessionId, SmppServerSession session) {
            session.destroy();
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The SMSC of this test listens on a free loopback port.
        smscPort = TestApps.freePort();
        SmppServerConfiguration config = new SmppServerConfiguration();
        config.setHost("127.0.0.1");
        config.setPort(smscPort);
        config.setNonBlockingSocketsEnabled(true);
        config.setJmxEnabled(false);
        smsc = new DefaultSmppServer(config, new ReceiptSmsc());
        smsc.start();

        simPort = TestApps.freePort();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "SMPP.sbapp", dir.getRoot(), "default");
        // SIMPORT and simPort are passed on as a name and value for the simulator application;
        // containers start only in the @Before method.
        TestApps.load(server, "SMSC.sbapp", dir.getRoot(), "smsc", "SIMPORT", simPort);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        smsc.destroy();
        receipts.shutdownNow();
    }

    @Before
    public void startContainers() throws Exception {
        // Drops submits a previous test left behind, so polls and size checks see only this
        // test's.
        submitted.clear();
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        // A disconnect command first (with no instance: an error status): sessions the stop closes then stay quiet.
        // Otherwise a session's reader thread may report its close on the status port while the stop holds the
        // container, and the stop waits for that thread (deadlock).
        control("disconnect", null, null);
        assertEquals("Instance ID needed", await("ControlStatus", "Error").getString("Message"));
        // Stopping the containers ends all sessions, so each test connects its instances again.
        server.stopContainers();
    }

    /** Skips the tuples of a status stream until one of this Status comes. */
    private static Tuple await(String stream, String status) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each dequeue waits at most 500 ms, so the 10 second deadline is checked often;
            // tuples of other statuses are dropped.
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (status.equals(t.getString("Status"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no " + status + " on " + stream);
    }

    /** @param timeoutMS a negative timeout makes the settings incomplete */
    private static Tuple param(int port, int timeoutMS) throws Exception {
        // The tuple is built from the schema of Control's param field.
        Tuple param = server.getEnqueuer("Control").getSchema().getField("param").getSchema().createTuple();
        param.setString("host", "127.0.0.1");
        param.setInt("port", port);
        param.setString("systemId", "sb");
        param.setString("password", "secret");
        param.setInt("connectionTimeoutMS", timeoutMS);
        param.setInt("keepAliveIntervalMS", 30000);
        // A 200 ms retry interval and two retries keep the refused-connection test short.
        param.setInt("retryIntervalMS", 200);
        param.setInt("maxNumberOfRetries", 2);
        return param;
    }

    private static void control(String command, String instanceId, Tuple param) throws Exception {
        // Field order follows the Control schema: command, instance id, param tuple or null.
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { command, instanceId, param });
    }

    private static void connect(String instanceId, int port) throws Exception {
        control("connect", instanceId, param(port, 5000));
        assertEquals(instanceId, await("ControlStatus", "Connected").getString("InstanceId"));
    }

    private static void send(String instanceId, String text, String source, Timestamp at, String... destinations)
            throws Exception {
        // data is a list of tuples, and each element describes one message.
        Schema dataSchema = server.getEnqueuer("Messages").getSchema().getField("data").getElementType().getSchema();
        Tuple data = dataSchema.createTuple();
        data.setString("instanceId", instanceId);
        data.setString("shortMessage", text);
        data.setString("sourceAddress", source);
        data.setList("destinationAddress", Arrays.asList(destinations));
        data.setString("destAddrTon", "international");
        // With a null time scheduledDeliveryTime stays unset.
        if (at != null) {
            data.setTimestamp("scheduledDeliveryTime", at);
        }
        // One message, sent as a one-element list.
        server.getEnqueuer("Messages").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { Arrays.asList(data) });
    }

    @Test
    public void simulatorAnswersBindsAndSubmits() throws Exception {
        // A null command starts the simulator.
        server.getEnqueuer("smsc.SimControl").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { (String) null });
        assertEquals("SMSC server started", await("smsc.SimStatus", "SERVER START").getString("Message"));
        try {
            connect("sim", simPort);
            await("smsc.SimStatus", "Session created");
            send("sim", "hello", "100", null, "200");
            Tuple sent = await("DataStatus", "Message Submitted");
            assertEquals("200", sent.getString("DestinationAddress"));
            assertEquals("hello", sent.getTuple("InputTuple").getString("shortMessage"));

            server.getEnqueuer("smsc.SimControl").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "restart" });
            // Only start and stop are commands; restart is refused with an INVALID COMMAND status.
            assertEquals("Invalid command: restart, valid commands are 'start' and 'stop'",
                    await("smsc.SimStatus", "INVALID COMMAND").getString("Message"));
            // closed before the stop: the simulator reports a session's end from the server's thread, which a stop
            // waits for
            control("disconnect", "sim", null);
            await("smsc.SimStatus", "Session destroyed");
            // The simulator's final session statistics count the one submit_sm.
            assertTrue(await("smsc.SimStatus", "final session rx-submitSM").getString("Message").startsWith("[request=1 "));
        } finally {
            // In finally, so the simulator server stops even when a check fails; STOP is accepted
            // in upper case.
            server.getEnqueuer("smsc.SimControl").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "STOP" });
            await("smsc.SimStatus", "SERVER STOP");
        }
    }

    @Test
    public void messagesAreSubmittedAndReceiptsReported() throws Exception {
        connect("a", smscPort);
        // One hour ahead, as the scheduled delivery time.
        Timestamp at = Timestamp.msecs(Timestamp.TIMESTAMP, System.currentTimeMillis() + 3600000L);
        // The empty destination is skipped, so only 200 and 300 get a submit_sm.
        send("a", "hi there", "100", at, "200", "", "300");
        SubmitSm first = submitted.poll(10, TimeUnit.SECONDS);
        SubmitSm second = submitted.poll(10, TimeUnit.SECONDS);
        assertEquals("200", first.getDestAddress().getAddress());
        // destAddrTon international maps to TON_INTERNATIONAL.
        assertEquals(SmppConstants.TON_INTERNATIONAL, first.getDestAddress().getTon());
        assertEquals("300", second.getDestAddress().getAddress());
        assertEquals("100", first.getSourceAddress().getAddress());
        assertEquals("hi there", new String(first.getShortMessage(), StandardCharsets.UTF_8));
        assertEquals("CMT", first.getServiceType());
        // The scheduled time is expected in SMPP absolute time form, built here with jsmpp's
        // AbsoluteTimeFormatter.
        assertEquals(new org.jsmpp.util.AbsoluteTimeFormatter().format(at.toDate()), first.getScheduleDeliveryTime());
        assertEquals(SmppConstants.REGISTERED_DELIVERY_SMSC_RECEIPT_REQUESTED, first.getRegisteredDelivery());

        // One Message Submitted status per destination, in the order of the destinations.
        for (String dest : new String[] { "200", "300" }) {
            Tuple sent = await("DataStatus", "Message Submitted");
            assertEquals(dest, sent.getString("DestinationAddress"));
        }
        Tuple receipt = await("DataStatus", "Delivery");
        assertEquals("DELIVRD", receipt.getString("DeliveryStatus"));
        assertEquals("000", receipt.getString("DeliveryErrorCode"));
        assertEquals("a", receipt.getString("InstanceId"));
        // The first receipt may answer either submit, so either id is allowed.
        assertTrue(receipt.getString("MessageId").matches("m[12]"));
        assertTrue(receipt.getString("DeliveryText").startsWith("hi there"));
    }

    @Test
    public void connectionsAreListedClosedAndReopened() throws Exception {
        connect("a", smscPort);
        connect("b", smscPort);
        control("connect", "a", param(smscPort, 5000));
        // A second connect with an id in use is refused.
        assertEquals("Instance ID already existed", await("ControlStatus", "Input Error").getString("Message"));
        control("list", null, null);
        Tuple list = await("ControlStatus", "Instance Info");
        assertEquals(2, list.getInt("InstanceNumber"));
        // Instances is a comma-separated list with no fixed order.
        List<String> ids = Arrays.asList(list.getString("Instances").split(","));
        assertTrue(ids.toString(), ids.size() == 2 && ids.contains("a") && ids.contains("b"));

        control("disconnect", "a", null);
        assertEquals("a", await("ControlStatus", "Disconnected").getString("InstanceId"));
        send("a", "lost", "100", null, "200");
        // A disconnected instance is dropped, so a message for it is not sent.
        assertEquals("Need valid Instance Id", await("DataStatus", "Message Not Sent").getString("Message"));

        // incomplete settings (a negative timeout): the stored settings of the instance
        control(null, "a", param(0, -1));
        assertEquals("a", await("ControlStatus", "Connected").getString("InstanceId"));
        control("connect", "c", param(0, -1));
        // A new instance has no stored settings, so incomplete ones are refused.
        assertEquals("Need all Param info for SMPP Instance to connect and bind",
                await("ControlStatus", "Input Error").getString("Message"));
        control("bind", "a", null);
        // bind is no Control command.
        assertEquals("Please enter valid commands like connect, disconnect or list",
                await("ControlStatus", "Input Error").getString("Message"));
    }

    @Test
    public void refusedConnectionsAreRetriedUpToTheMaximum() throws Exception {
        // A fresh free port with nothing listening, so every connect is refused.
        control("connect", "r", param(TestApps.freePort(), 5000));
        for (int attempt = 1; attempt <= 2; attempt++) {
            // Attempts 1 and 2 each report Connecting and then an Error.
            assertEquals(attempt, await("ControlStatus", "Connecting").getInt("Attempt"));
            Tuple failed = await("ControlStatus", "Error");
            assertTrue(failed.getString("Message"), failed.getString("Message").startsWith("Connection failed exception"));
        }
        Tuple last = await("ControlStatus", "Warn");
        assertEquals("Reconnection times reached maximum retry times", last.getString("Message"));
        // The third attempt is over the maximum of 2, so the adapter gives up with a Warn.
        assertEquals(3, last.getInt("Attempt"));
        assertEquals(2, last.getInt("MaxRetryTimes"));
    }

    @Test
    public void messagesLackingFieldsOrInstancesAreNotSent() throws Exception {
        connect("a", smscPort);
        send("a", "no source", null, null, "200");
        // A message without a source address is not sent.
        assertTrue(await("DataStatus", "Message Not Sent").getString("Message")
                .startsWith("Missing required info to send messages"));
        // no instance id: the connected instances in turn
        send(null, "any", "100", null, "200");
        // With no instance id a connected instance sends the message, here a.
        assertEquals("a", await("DataStatus", "Message Submitted").getString("InstanceId"));
        // Only this message reached the SMSC; the one without a source was never submitted.
        assertEquals(1, submitted.size());
    }
}

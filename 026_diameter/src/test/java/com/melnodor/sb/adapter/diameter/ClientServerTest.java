/*
 * Starts one embedded server for the whole class, with a configuration whose SERVER placeholder
 * gets a port from TestServer.freePort and the ClientServer application, and waits for the
 * client's capabilities exchange before any test runs. Tests fill tuples from the ClientOut and
 * ServerOut enqueuers through command and request, enqueue them, and read the results on ServerIn,
 * ClientIn, ServerSent and the status streams. A request the client sends reaches the server
 * application, which completes the prefilled answer it was given and sends it back on ServerOut.
 * Re-Auth takes the same path the other way. All tests share one connection, and each uses its own
 * Session_Id suffix.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Diameter server and a client of the folder, in one application, talking over loopback TCP: requests and
 * answers both ways, errors of the server, and what the adapters report about tuples they cannot send.
 */
public class ClientServerTest {
    /**
     * The Gx Diameter application id. It is set as Auth_Application_Id and expected again in the
     * request header's applicationId.
     */
    private static final long GX = 16777238L;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start(TestServer.text("diameter.sbconf", "SERVER", TestServer.freePort()),
                TestServer.text("ClientServer.sbapp"));
        // Setup blocks until the handshake is done, because tests enqueue straight away and need a
        // connection. 2001 is DIAMETER_SUCCESS.
        Tuple s = TestServer.awaitStatus(server, "ClientStatus", "Capabilities-Exchange Complete");
        assertEquals("2001", TestServer.info(s, "ResultCode"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is still null if start failed before the assignment, so this check keeps the
        // cleanup from hiding that failure behind a NullPointerException.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** A tuple for the stream with the command's field allocated; returns the command tuple. */
    static Tuple command(Tuple out, String application, String command) throws StreamBaseException {
        out.setString("applicationId", application);
        out.setString("commandCode", command);
        // The nested field's name is built from both strings, with hyphens turned into
        // underscores: "Gx" and "Credit-Control" give "Gx_Credit_Control".
        return out.getAllocatedTuple(application + "_" + command.replace('-', '_'));
    }

    /** The message of a new request of the command tuple. */
    static Tuple request(Tuple command) throws StreamBaseException {
        // "request" makes this a new request; the test with "later" shows that any other value
        // than request or answer is rejected. The returned tuple is requestMessage.message, where
        // the AVP fields sit.
        command.setString("sendType", "request");
        return command.getAllocatedTuple("requestMessage").getAllocatedTuple("message");
    }

    static Tuple await(String stream, String commandCode) throws Exception {
        // The predicate cannot throw the checked StreamBaseException, so it is rethrown unchecked.
        // Only the command code is matched, not the session.
        return TestServer.await(server, stream, t -> {
            try {
                return commandCode.equals(t.getString("commandCode"));
            } catch (StreamBaseException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static Tuple message(Tuple command, String which) throws StreamBaseException {
        // which is "requestMessage" or "answerMessage"; the AVPs are in its message tuple, next to
        // header.
        return command.getTuple(which).getTuple("message");
    }

    @Test
    public void creditControlRequestIsAnsweredByTheServerApplication() throws Exception {
        // out is the top-level tuple. command and request allocate nested tuples inside it, so
        // enqueueing out sends every field that was set on ccr.
        Tuple out = server.getEnqueuer("ClientOut").getSchema().createTuple();
        Tuple ccr = request(command(out, "Gx", "Credit-Control"));
        ccr.setString("Session_Id", "pcef.test;1;1");
        ccr.setLong("Auth_Application_Id", GX);
        ccr.setString("Destination_Realm", "test.realm");
        ccr.setString("CC_Request_Type", "INITIAL_REQUEST");
        ccr.setLong("CC_Request_Number", 0);
        // An element of a list of grouped AVPs is created from the list field's element schema.
        Tuple subscription = ccr.getSchema().getField("Subscription_Id").getElementType().getSchema().createTuple();
        subscription.setString("Subscription_Id_Type", "END_USER_IMSI");
        subscription.setString("Subscription_Id_Data", "001010123456789");
        ccr.setList("Subscription_Id", Collections.singletonList(subscription));
        // 1767225600000 ms is a whole number of seconds, so no fraction of a second has to survive
        // the trip for the millisecond comparison below to hold.
        Timestamp when = Timestamp.msecs(Timestamp.TIMESTAMP, 1767225600000L);
        ccr.setTimestamp("Event_Timestamp", when);
        ccr.setList("Charging_Rule_Name", Arrays.asList("rule-a", "rule-b"));
        ccr.setString("Bearer_Usage", "IMS_SIGNALLING");
        server.getEnqueuer("ClientOut").enqueue(out);

        // the server application gets the request, with its answer filled in as far as the adapter can
        Tuple received = await("ServerIn", "Credit-Control").createWritableTuple();
        assertEquals("Gx", received.getString("applicationId"));
        Tuple cc = received.getTuple("Gx_Credit_Control");
        assertEquals("request", cc.getString("receiveType"));
        assertEquals("answer", cc.getString("sendType"));
        // The header comes from the wire: 272 is the Credit-Control command code, with the request
        // and proxiable bits set.
        Tuple header = cc.getTuple("requestMessage").getTuple("header");
        assertTrue(header.getBoolean("request"));
        assertTrue(header.getBoolean("proxiable"));
        assertEquals(272, header.getInt("commandCode"));
        assertEquals(GX, header.getLong("applicationId"));
        Tuple req = message(cc, "requestMessage");
        assertEquals("pcef.test;1;1", req.getString("Session_Id"));
        // Origin_Host and Origin_Realm were never set on ccr, so these values come from the client
        // side.
        assertEquals("pcef.test", req.getString("Origin_Host"));
        assertEquals("test.realm", req.getString("Origin_Realm"));
        assertEquals("INITIAL_REQUEST", req.getString("CC_Request_Type"));
        assertEquals(0L, req.getLong("CC_Request_Number"));
        Tuple sub = (Tuple) req.getList("Subscription_Id").get(0);
        assertEquals("END_USER_IMSI", sub.getString("Subscription_Id_Type"));
        assertEquals("001010123456789", sub.getString("Subscription_Id_Data"));
        assertEquals(when.toMsecs(), req.getTimestamp("Event_Timestamp").toMsecs());
        assertEquals(Arrays.asList("rule-a", "rule-b"), req.getList("Charging_Rule_Name"));
        assertEquals("IMS_SIGNALLING", req.getString("Bearer_Usage"));
        // Destination_Host was not set and arrives null, not empty.
        assertTrue(req.isNull("Destination_Host"));
        // The answer comes prefilled with Result_Code 2001, the request's Session_Id and the
        // server's own Origin_Host.
        Tuple cca = message(cc, "answerMessage");
        assertEquals(2001L, cca.getLong("Result_Code"));
        assertEquals("pcef.test;1;1", cca.getString("Session_Id"));
        assertEquals("pcrf.test", cca.getString("Origin_Host"));

        // it completes the answer and sends it back on the connection the request came on
        cca.setLong("Auth_Application_Id", GX);
        cca.setString("CC_Request_Type", "INITIAL_REQUEST");
        cca.setLong("CC_Request_Number", 0);
        cca.setList("Charging_Rule_Name", Collections.singletonList("rule-a"));
        // cc is part of the writable copy made at receipt, which is what let the answer fields
        // above be set. It still carries its requestMessage.
        Tuple answer = server.getEnqueuer("ServerOut").getSchema().createTuple();
        answer.setString("applicationId", "Gx");
        answer.setString("commandCode", "Credit-Control");
        answer.setTuple("Gx_Credit_Control", cc);
        server.getEnqueuer("ServerOut").enqueue(answer);

        // A Diameter header alone is 20 bytes, so a sent length above 20 shows that AVPs went out
        // with it.
        Tuple sent = await("ServerSent", "Credit-Control");
        assertTrue(sent.getTuple("Gx_Credit_Control").getTuple("answerMessage").getTuple("header").getInt("length") > 20);

        Tuple answered = await("ClientIn", "Credit-Control").getTuple("Gx_Credit_Control");
        assertEquals("answer", answered.getString("receiveType"));
        // The latency is expected to be set on an answer to a request this client sent.
        assertFalse(answered.isNull("latencyNanoSeconds"));
        Tuple got = message(answered, "answerMessage");
        assertEquals(2001L, got.getLong("Result_Code"));
        assertEquals("pcef.test;1;1", got.getString("Session_Id"));
        assertEquals("INITIAL_REQUEST", got.getString("CC_Request_Type"));
        // Only rule-a is expected, as the server application set it, not the request's two rules.
        assertEquals(Collections.singletonList("rule-a"), got.getList("Charging_Rule_Name"));
        assertTrue(got.isNull("Error_Message"));
    }

    @Test
    public void serverRequestsReachTheClientApplicationAndItsAnswersComeBack() throws Exception {
        Tuple out = server.getEnqueuer("ServerOut").getSchema().createTuple();
        // This is the reverse path: the server application starts a Re-Auth request toward the
        // client's peer.
        reAuthRequest(out, "pcef.test;1;2").setList("Charging_Rule_Name", Collections.singletonList("rule-c"));
        server.getEnqueuer("ServerOut").enqueue(out);

        // The writable copy is sent back unchanged, so the client's prefilled answer (2001, the
        // session id, its own origin host) is what the server receives.
        Tuple received = await("ClientIn", "Re-Auth").createWritableTuple();
        Tuple ra = received.getTuple("Gx_Re_Auth");
        Tuple req = message(ra, "requestMessage");
        assertEquals("pcrf.test", req.getString("Origin_Host"));
        assertEquals("AUTHORIZE_ONLY", req.getString("Re_Auth_Request_Type"));
        assertEquals(Collections.singletonList("rule-c"), req.getList("Charging_Rule_Name"));

        Tuple answer = server.getEnqueuer("ClientOut").getSchema().createTuple();
        answer.setString("applicationId", "Gx");
        answer.setString("commandCode", "Re-Auth");
        answer.setTuple("Gx_Re_Auth", ra);
        server.getEnqueuer("ClientOut").enqueue(answer);

        Tuple raa = message(await("ServerIn", "Re-Auth").getTuple("Gx_Re_Auth"), "answerMessage");
        assertEquals(2001L, raa.getLong("Result_Code"));
        assertEquals("pcef.test;1;2", raa.getString("Session_Id"));
        assertEquals("pcef.test", raa.getString("Origin_Host"));
    }

    /** A Gx Re-Auth request of the server, in out, to the client's peer. */
    private static Tuple reAuthRequest(Tuple out, String sessionId) throws Exception {
        Tuple rar = request(command(out, "Gx", "Re-Auth"));
        rar.setString("Session_Id", sessionId);
        rar.setLong("Auth_Application_Id", GX);
        // the server sends to the peer whose origin host the message names (the adapter then puts its own)
        rar.setString("Origin_Host", "pcef.test");
        rar.setString("Destination_Realm", "test.realm");
        // Destination_Host names the client's peer, the same host as Origin_Host.
        rar.setString("Destination_Host", "pcef.test");
        rar.setString("Re_Auth_Request_Type", "AUTHORIZE_ONLY");
        return rar;
    }

    @Test
    public void aFailedAvpWithDataToPadReachesThePeer() throws Exception {
        Tuple out = server.getEnqueuer("ServerOut").getSchema().createTuple();
        reAuthRequest(out, "pcef.test;1;5");
        server.getEnqueuer("ServerOut").enqueue(out);

        Tuple ra = await("ClientIn", "Re-Auth").createWritableTuple().getTuple("Gx_Re_Auth");
        Tuple raa = message(ra, "answerMessage");
        Tuple failed = raa.getSchema().getField("Failed_AVP").getElementType().getSchema().createTuple();
        // 263 is the Session-Id AVP code. The 5 data bytes are not a multiple of 4, so the AVP
        // needs padding.
        failed.setInt("code", 263);
        failed.setBlobBuffer("data", ByteArrayView.makeView("abcde"));
        raa.setList("Failed_AVP", Collections.singletonList(failed));
        Tuple answer = server.getEnqueuer("ClientOut").getSchema().createTuple();
        answer.setString("applicationId", "Gx");
        answer.setString("commandCode", "Re-Auth");
        answer.setTuple("Gx_Re_Auth", ra);
        server.getEnqueuer("ClientOut").enqueue(answer);

        // the failed AVP's five bytes are padded to eight, and the peer reads them back
        Tuple got = await("ServerIn", "Re-Auth").getTuple("Gx_Re_Auth").getTuple("answerMessage");
        // The length stays a multiple of four only if padding was added. Reading back exactly
        // "abcde" shows the pad bytes were not taken as data.
        assertEquals(0, got.getTuple("header").getInt("length") % 4);
        Tuple gotFailed = (Tuple) got.getTuple("message").getList("Failed_AVP").get(0);
        assertEquals(263, gotFailed.getInt("code"));
        assertEquals("abcde", gotFailed.getBlobBuffer("data").asString());
    }

    @Test
    public void requestsTheServerDoesNotKnowGetAnErrorAnswerFromItsApplication() throws Exception {
        Tuple out = server.getEnqueuer("ClientOut").getSchema().createTuple();
        // Test/Probe uses application id 16777999, which the server's Read Error status names.
        Tuple probe = request(command(out, "Test", "Probe"));
        probe.setString("Session_Id", "pcef.test;1;3");
        probe.setString("Destination_Realm", "test.realm");
        server.getEnqueuer("ClientOut").enqueue(out);

        Tuple status = TestServer.awaitStatus(server, "ServerStatus", "Read Error");
        assertEquals("16777999", TestServer.info(status, "ApplicationId"));
        // the server's input adapter handles diameter errors: the error answer goes to the application
        Tuple error = await("ServerIn", "Error").createWritableTuple();
        assertEquals("Base", error.getString("applicationId"));
        Tuple answer = message(error.getTuple("Base_Error"), "answerMessage");
        // 3007 is DIAMETER_APPLICATION_UNSUPPORTED, and the Error_Message names the unknown
        // application id.
        assertEquals(3007L, answer.getLong("Result_Code"));
        assertTrue(answer.getString("Error_Message"), answer.getString("Error_Message").contains("applicationId[16777999]"));

        // Forwarding Base_Error unchanged on ServerOut is what sends the error answer back to the
        // client.
        Tuple forward = server.getEnqueuer("ServerOut").getSchema().createTuple();
        forward.setString("applicationId", "Base");
        forward.setString("commandCode", "Error");
        forward.setTuple("Base_Error", error.getTuple("Base_Error"));
        server.getEnqueuer("ServerOut").enqueue(forward);

        Tuple answered = await("ClientIn", "Probe").getTuple("Test_Probe");
        // The answer's header has the error bit set, and it arrives under the Probe command the
        // client sent.
        assertTrue(answered.getTuple("answerMessage").getTuple("header").getBoolean("error"));
        assertEquals(3007L, message(answered, "answerMessage").getLong("Result_Code"));
    }

    @Test
    public void tuplesThatCannotBeSentAreReported() throws Exception {
        Tuple out = server.getEnqueuer("ClientOut").getSchema().createTuple();
        // Destination_Realm is not set here. The first Write Error names it by AVP code 283.
        Tuple ccr = request(command(out, "Gx", "Credit-Control"));
        ccr.setString("Session_Id", "pcef.test;1;4");
        ccr.setLong("Auth_Application_Id", GX);
        ccr.setString("CC_Request_Type", "EVENT_REQUEST");
        ccr.setLong("CC_Request_Number", 1);
        server.getEnqueuer("ClientOut").enqueue(out);
        Tuple s = TestServer.awaitStatus(server, "ClientStatus", "Write Error");
        assertTrue(TestServer.info(s, "Error"), TestServer.info(s, "Error").contains("[283] [Destination_Realm] is required"));

        // The same out is reused. Each enqueue sends its current fields, and each step clears the
        // last error while bringing in the next one.
        ccr.setString("Destination_Realm", "test.realm");
        ccr.setString("CC_Request_Type", "NO_SUCH_TYPE");
        server.getEnqueuer("ClientOut").enqueue(out);
        s = TestServer.awaitStatus(server, "ClientStatus", "Write Error");
        assertTrue(TestServer.info(s, "Error"), TestServer.info(s, "Error").contains("outside the range of allowed enumeration values"));

        // sendType lives on the command tuple, not on the message.
        out.getTuple("Gx_Credit_Control").setString("sendType", "later");
        server.getEnqueuer("ClientOut").enqueue(out);
        s = TestServer.awaitStatus(server, "ClientStatus", "Write Error");
        assertEquals("The sendType must have a value of request or answer", TestServer.info(s, "Error"));

        Tuple nobody = server.getEnqueuer("ServerOut").getSchema().createTuple();
        Tuple rar = request(command(nobody, "Gx", "Re-Auth"));
        // No connected client has this origin host, so the server has no connection to send on.
        rar.setString("Origin_Host", "nobody.test");
        rar.setString("Origin_Realm", "nowhere.realm");
        server.getEnqueuer("ServerOut").enqueue(nobody);
        s = TestServer.awaitStatus(server, "ServerStatus", "Write Error");
        assertEquals("No client can be found to handle the current message", TestServer.info(s, "Error"));

        // An unknown control command gives a Control Error whose Command info names it.
        Tuple control = server.getEnqueuer("ClientCtlIn").getSchema().createTuple();
        control.setString("command", "jump");
        server.getEnqueuer("ClientCtlIn").enqueue(control);
        s = TestServer.awaitStatus(server, "ClientStatus", "Control Error");
        assertEquals("jump", TestServer.info(s, "Command"));
    }
}

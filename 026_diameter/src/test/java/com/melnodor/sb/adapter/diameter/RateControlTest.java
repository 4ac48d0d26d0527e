package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rate control of the Diameter client over loopback TCP: the server sends Re-Auth requests in a burst, one client
 * sheds those over its rate with an error answer, the other throttles them to its rate.
 */
public class RateControlTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start(TestServer.text("ratecontrol.sbconf", "RC", TestServer.freePort()),
                TestServer.text("RateControl.sbapp"));
        TestServer.awaitStatus(server, "ShedStatus", "Capabilities-Exchange Complete");
        TestServer.awaitStatus(server, "ThrottleStatus", "Capabilities-Exchange Complete");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Sends Re-Auth requests to the client whose origin host is given. */
    private static void reAuth(String host, int count) throws Exception {
        List<Tuple> tuples = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            Tuple out = server.getEnqueuer("ServerOut").getSchema().createTuple();
            Tuple rar = ClientServerTest.request(ClientServerTest.command(out, "Gx", "Re-Auth"));
            rar.setString("Session_Id", host + ";" + i);
            rar.setLong("Auth_Application_Id", 16777238L);
            rar.setString("Origin_Host", host);
            rar.setString("Destination_Realm", "my.realm");
            rar.setString("Destination_Host", host);
            rar.setString("Re_Auth_Request_Type", "AUTHORIZE_ONLY");
            tuples.add(out);
        }
        server.getEnqueuer("ServerOut").enqueue(tuples);
    }

    @Test
    public void requestsOverTheRateAreShedWithAnErrorAnswer() throws Exception {
        // three at once: at most two fall in different seconds, so at least one is over the rate of one a second;
        // those let through reach the client's application, the server gets an error answer for the others
        reAuth("shed.test", 3);
        List<Tuple> passed = new ArrayList<>();
        List<Tuple> shed = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 15000;
        while (passed.size() + shed.size() < 3 && System.currentTimeMillis() < deadline) {
            passed.addAll(server.getDequeuer("ShedIn").dequeue(1, 100, TimeUnit.MILLISECONDS));
            shed.addAll(server.getDequeuer("ServerIn").dequeue(1, 100, TimeUnit.MILLISECONDS));
        }
        assertEquals(3, passed.size() + shed.size());
        assertTrue("shed " + shed.size(), shed.size() >= 1 && shed.size() <= 2);
        for (Tuple t : shed) {
            Tuple answer = t.getTuple("Gx_Re_Auth").getTuple("answerMessage");
            assertEquals(3004L, answer.getTuple("message").getLong("Result_Code"));
            assertTrue(answer.getTuple("header").getBoolean("error"));
            Tuple failed = (Tuple) answer.getTuple("message").getList("Failed_AVP").get(0);
            assertEquals(263, failed.getInt("code"));
        }

        // the next request in a later second makes the client report how many it shed
        Thread.sleep(1100);
        reAuth("shed.test", 1);
        Tuple s = TestServer.awaitStatus(server, "ShedStatus", "Overall Rate Throttle Shed");
        assertEquals("" + shed.size(), TestServer.info(s, "Total"));
    }

    @Test
    public void requestsOverTheRateAreHeldBack() throws Exception {
        reAuth("throttle.test", 4);
        List<Tuple> got = server.getDequeuer("ThrottleIn").dequeue(4, 15, TimeUnit.SECONDS);
        assertEquals(4, got.size());
        // five a second: each request is let through 200 ms after the one before
        long first = got.get(0).getTuple("Gx_Re_Auth").getTimestamp("receivedTime").toMsecs();
        long last = got.get(3).getTuple("Gx_Re_Auth").getTimestamp("receivedTime").toMsecs();
        assertTrue("spread " + (last - first), last - first >= 390);
    }
}

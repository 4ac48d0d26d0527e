package com.melnodor.sb.adapter.ibmwebspheremq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.stubs.ibmmq.MQStandIn;
import com.melnodor.sb.unittest.SBServerManager;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IBM MQ Input connecting: with a user ID and password the queue manager checks, with a wrong password, to a queue
 * the queue manager lacks, and to a queue manager that starts after the application (the adapter reconnects).
 */
public class MQConnectionTest {
    private static MQStandIn secured;
    private static int latePort;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        secured = new MQStandIn("QM3", "app", "s3cret").start();
        secured.defineQueue("IN");
        try (ServerSocket s = new ServerSocket(0)) {
            latePort = s.getLocalPort();
        }
        server = TestApp.start(TestApp.text("Connections.sbapp", secured.getPort(), latePort));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        secured.close();
    }

    @Test
    public void credentialsAndQueuesAreChecked() throws Exception {
        TestApp.status(server.getDequeuer("SecuredStatus"), "Up");
        secured.put("IN", new MQStandIn.Message("for app"));
        assertEquals("for app", TestApp.next(server.getDequeuer("SecuredMessages")).getString("__Payload"));

        String refused = TestApp.status(server.getDequeuer("WrongPasswordStatus"), "Down").getString("message");
        assertTrue(refused, refused.contains("Reason '2035'"));
        // the connection comes up, then reading the unknown queue fails
        TestApp.status(server.getDequeuer("NoQueueStatus"), "Up");
        String missing = TestApp.status(server.getDequeuer("NoQueueStatus"), "Down").getString("message");
        assertTrue(missing, missing.contains("Reason '2085'"));
    }

    @Test
    public void aQueueManagerThatStartsLateIsReached() throws Exception {
        TestApp.status(server.getDequeuer("LateStatus"), "Down");
        try (MQStandIn late = new MQStandIn("QM4")) {
            late.defineQueue("IN");
            late.put("IN", new MQStandIn.Message("late"));
            late.start(latePort);
            TestApp.status(server.getDequeuer("LateStatus"), "Up");
            assertEquals("late", TestApp.next(server.getDequeuer("LateMessages")).getString("__Payload"));
        }
    }
}

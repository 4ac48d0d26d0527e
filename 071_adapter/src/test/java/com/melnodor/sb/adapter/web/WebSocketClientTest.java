/*
 * Runs a Jetty WebSocket echo server on a free loopback port, starts the app with that server's
 * URI, and checks the client adapter end to end. Echo callbacks run on Jetty threads and record
 * each open session in OPEN, which the test thread polls to learn what the echo side saw. The
 * session id read from the welcome tuple addresses later Send tuples and is compared again after
 * reconnecting.
 */
package com.melnodor.sb.adapter.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WebSocket client read and write adapters against an echo server on this machine: messages received become
 * tuples, tuples are sent on the session, the control port disconnects and connects.
 */
public class WebSocketClientTest {
    /**
     * A concurrent set, because Echo adds and removes sessions on Jetty threads while the test
     * thread reads its size.
     */
    private static final Set<Session> OPEN = ConcurrentHashMap.newKeySet();
    private static Server echo;
    private static SBServerManager server;

    /** The echo server's socket: greets, then answers each text with "echo: " and the text. */
    @WebSocket
    public static class Echo {
        /**
         * Set in onConnect and used by onText and onClose, so each connection must have its own
         * Echo instance.
         */
        private Session session;

        @OnWebSocketConnect
        public void onConnect(Session s) throws Exception {
            session = s;
            OPEN.add(s);
            // This greeting is the first message the adapter receives, and the test takes the
            // session id from it.
            s.getRemote().sendString("welcome");
        }

        @OnWebSocketMessage
        public void onText(String text) throws Exception {
            session.getRemote().sendString("echo: " + text);
        }

        @OnWebSocketClose
        public void onClose(int code, String reason) {
            OPEN.remove(session);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        echo = new Server();
        // No port is set, so the connector takes a free one when the server starts, which is why
        // getLocalPort is read only after start.
        ServerConnector connector = new ServerConnector(echo);
        connector.setHost("127.0.0.1");
        echo.addConnector(connector);
        ContextHandler context = new ContextHandler("/echo");
        context.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.register(Echo.class);
            }
        });
        echo.setHandler(context);
        echo.start();
        String uri = "ws://127.0.0.1:" + connector.getLocalPort() + "/echo";
        server = TestServer.start(null, TestServer.text("WebSocketClient.sbapp", "URI", uri));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null if startup failed before it was assigned, and the echo server must
        // still be stopped.
        if (server != null) {
            server.shutdownServer();
        }
        echo.stop();
    }

    @Test
    public void messagesAreReadAndWrittenOnTheSession() throws Exception {
        Tuple welcome = TestServer.await(server, "Received", "data", "welcome");
        String session = welcome.getString("sessionID");
        assertTrue(welcome.getString("uri").endsWith("/echo"));
        // The connect status names the same session id in its Object text.
        assertTrue(TestServer.await(server, "WsStatus", "Action", "connect").getString("Object").contains(session));

        server.getEnqueuer("Send").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'sessionID':'" + session + "','data':'ping'}");
        // The reply to ping is the next Received tuple and carries the id of the session it was
        // sent on.
        Tuple echoed = TestServer.next(server, "Received");
        assertEquals("echo: ping", echoed.getString("data"));
        assertEquals(session, echoed.getString("sessionID"));

        server.getEnqueuer("WsCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'disconnect'}");
        TestServer.await(server, "WsStatus", "Action", "web socket closed");
        // the echo server learns of the close on its own thread
        for (long end = System.currentTimeMillis() + 10000; !OPEN.isEmpty() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(OPEN.isEmpty());
        server.getEnqueuer("WsCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'connect'}");
        String again = TestServer.await(server, "Received", "data", "welcome").getString("sessionID");
        // A fresh connection brings a new welcome with a new session id, and OPEN holding exactly
        // one session shows the old one was not left open.
        assertNotEquals(session, again);
        assertEquals(1, OPEN.size());
    }

    @Test
    public void unknownCommandsAreReported() throws Exception {
        // jump is not a command the control port knows, so it answers on WsStatus with an error
        // instead of acting.
        server.getEnqueuer("WsCtl").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'command':'jump'}");
        Tuple s = TestServer.await(server, "WsStatus", "Action", "command not recognized");
        assertEquals("Error", s.getString("Type"));
        assertEquals("Error cannot execute command: jump", s.getString("Message"));
    }
}

/*
 * Starts Debug.sbapp in an embedded server in debug mode on a free port and drives its web debug
 * console over HTTP and WebSocket. The first test checks the console's pages and then the console
 * itself. With no console connected, a tuple passes straight through; a second console connection
 * is closed; while a console is open, a tuple is held until the R session ends with q(). Console
 * collects the socket's text messages into a queue that the test thread reads with timeouts. The
 * second test captures standard output while running TerrInstanceManager.main.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web debug console: an operator paused before a tuple takes R commands from a browser's WebSocket until q();
 * without a console the tuple goes on. TerrInstanceManager's main() runs an engine and finds no console.
 */
public class TerrDebugTest {
    /**
     * The server and port are shared by both tests; start() sets them once and stop() shuts the
     * server down.
     */
    private static SBServerManager server;
    private static int port;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        // the pause settings work in the server's debug mode only
        System.setProperty("streambase.appgen.debug", "true");
        // Binding to port 0 yields a free port number. The socket is closed again before the
        // number is passed to the application text as PORT.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = TestServer.start(TestServer.text("Debug.sbapp", "PORT", port));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** The console's messages: {"Data":..., "Prompted":..., "SessionComplete":...}, and "closed <code>". */
    private static final class Console implements WebSocket.Listener {
        /**
         * Filled on the WebSocket's listener thread and drained by the test thread, which is why a
         * blocking queue is used.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A message may arrive in several fragments; only the fragment with last set completes
            // it, and the buffer is then cleared for the next message.
            text.append(data);
            if (last) {
                messages.add(text.toString());
                text.setLength(0);
            }
            // The Java WebSocket delivers a further message only after request() is called, so
            // without this line the console would stop after the first message.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // The close status is recorded as a message so that next() can assert on it like any
            // other message.
            messages.add("closed " + statusCode);
            return null;
        }

        String next() throws InterruptedException {
            // After 30 seconds without a message, poll returns null and the assertion fails the
            // test.
            String m = messages.poll(30, TimeUnit.SECONDS);
            assertTrue("no console message", m != null);
            return m;
        }

        /** @return the messages up to and with the next prompt */
        String untilPrompt() throws InterruptedException {
            StringBuilder b = new StringBuilder();
            // The loop stops at the first message with "Prompted":true; that message is consumed
            // but not appended, so the result holds only the messages before it.
            for (String m; !(m = next()).contains("\"Prompted\":true");) {
                b.append(m).append('\n');
            }
            return b.toString();
        }
    }

    private static WebSocket connect(Console console) throws Exception {
        // The WebSocket path is the stream path that the /StreamData listing must contain.
        return HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/default/Debug"), console)
                .get(10, TimeUnit.SECONDS);
    }

    private static void enqueue(double x) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        // The input's terrVars tuple carries x, and the operator's output comes back in
        // terrData.y.
        Tuple vars = in.getSchema().getField("terrVars").getSchema().createTuple();
        vars.setDouble("x", x);
        in.setTuple("terrVars", vars);
        server.getEnqueuer("In").enqueue(in);
    }

    private static void line(WebSocket ws, String line) throws Exception {
        // Each send waits up to 10 seconds to complete, and the line is followed by an empty text
        // message.
        ws.sendText(line, true).get(10, TimeUnit.SECONDS);
        ws.sendText("", true).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aConnectedConsoleRunsRCommandsBeforeTheTupleGoesOn() throws Exception {
        // The root page must link to /StreamData, and that listing must offer /default/Debug.
        String page = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page, page.contains("/StreamData"));
        String streams = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/StreamData")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(streams, streams.contains("/default/Debug"));

        // no console: the tuple is not held
        enqueue(3);
        // With no console, y equals the x that was sent (3.0).
        assertEquals(3.0, server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0).getTuple("terrData")
                .getDouble("y"), 0);

        Console console = new Console();
        WebSocket ws = connect(console);
        Console second = new Console();
        connect(second);
        // While the first console is open, the second connection is closed with status 1008
        // (policy violation).
        assertEquals("closed 1008", second.next());

        // The enqueue runs on its own thread so that the test thread stays free to answer the
        // console while the tuple is held.
        Thread enqueuer = new Thread(() -> {
            try {
                enqueue(3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        enqueuer.start();
        // The first prompt shows that the operator has paused before the tuple.
        console.untilPrompt();
        line(ws, "k <- 5");
        console.untilPrompt();
        line(ws, "k * 2");
        // The value of k set by the previous line is still there, so 5 * 2 prints "[1] 10".
        String output = console.untilPrompt();
        assertTrue(output, output.contains("[1] 10"));
        line(ws, "stop('bad')");
        // An R error is reported in the console output and followed by a new prompt; the session
        // goes on.
        output = console.untilPrompt();
        assertTrue(output, output.contains("Error: bad"));
        // While the console is at a prompt, nothing reaches Out within 500 ms.
        assertTrue(server.getDequeuer("Out").dequeue(1, 500, TimeUnit.MILLISECONDS).isEmpty());
        line(ws, "q()");
        assertTrue(console.next().contains("\"SessionComplete\":true"));
        // Once the session completes, the held tuple comes out with y 15.0, against 3.0 for the
        // same x without a console.
        assertEquals(15.0, server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0).getTuple("terrData")
                .getDouble("y"), 0);
        // The enqueuer thread must have finished; then the console socket is closed normally.
        enqueuer.join();
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    @Test
    public void mainStartsAnEngineOfTheBundledTerrAndFindsNoConsole() throws Exception {
        // main() is run only after this directory exists under the working directory.
        Files.createDirectories(Paths.get("application", "shared", "terr"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is redirected to a buffer with auto-flush so that the check can read
        // main's printed text; the finally block puts the original stream back even if main
        // throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            TerrInstanceManager.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("Info: Could not find a TERR Debug WebSocket connected to run console"));
    }
}

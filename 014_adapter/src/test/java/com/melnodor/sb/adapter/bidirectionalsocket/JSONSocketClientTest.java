/*
 * Opens a listener on an ephemeral port and passes that port to the JSONClient application, whose
 * JSON reader connects to it as a client. The first test exchanges data over that live connection.
 * The others call JSONDataTransformer directly on ByteBuffers. They check three things: each
 * toTuple call consumes one record from the buffer's position, it returns null for an empty or
 * unfinished record, and PROCESS_AS_HTTP switches it to reading HTTP requests whose body length
 * comes from Content-Length. The post helper builds those requests.
 */
package com.melnodor.sb.adapter.bidirectionalsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * JSON reader in client mode against a listener of the test, and the JSON writer answering on
 * that connection.
 */
public class JSONSocketClientTest {
    private static SBServerManager server;
    private static ServerSocket listener;

    @BeforeClass
    public static void start() throws Exception {
        listener = new ServerSocket(0);
        // accept waits at most 10 seconds for the reader to connect.
        listener.setSoTimeout(10000);
        server = TestApp.start(JSONSocketClientTest.class, "JSONClient.sbapp", listener.getLocalPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        listener.close();
    }

    @Test
    public void jsonValuesBecomeTuplesAndRepliesAreJSON() throws Exception {
        Dequeuer received = server.getDequeuer("Received");
        Enqueuer reply = server.getEnqueuer("Reply");
        // The connection accepted here is the one the JSON reader opened.
        try (Socket socket = listener.accept()) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // a value that is no JSON is dropped and the next one is read
            out.write("{\"sym\":\"IBM\",\"n\":1}\n{bad\n{\"sym\":\"SAP\",\"n\":2}\n".getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Only the two valid values arrive, IBM first and SAP second.
            List<Tuple> got = received.dequeue(2);
            assertEquals(2, got.size());
            assertEquals("IBM", got.get(0).getString("sym"));
            assertEquals(2, got.get(1).getInt("n"));

            // The reply carries the identifier of the connection that delivered IBM, and the
            // writer sends it back as one JSON object per line.
            reply.enqueue(CSVSocketEchoTest.replyTuple(reply, "ORCL", 5, got.get(0).getString("SocketIdentifier")));
            assertEquals("{\"sym\":\"ORCL\",\"n\":5}", in.readLine());
        }
    }

    /** Records read one after another from one buffer: the bytes from the position on, counted as bytes. */
    @Test
    public void eachRecordOfABufferIsReadFromItsPosition() throws Exception {
        Schema schema = new Schema(null, Schema.createField(DataType.STRING, "sym"));
        JSONDataTransformer json = new JSONDataTransformer();
        // A mutable copy of the defaults, so that a setting can be changed after init.
        Map<String, String> settings = new HashMap<>(json.getDefaultSettings());
        json.init(settings, LoggerFactory.getLogger(JSONSocketClientTest.class), "localhost", 1, "c", true);
        // "ü" takes two bytes in UTF-8, so the first record is one byte longer than its character
        // count. The second read only succeeds if the position was moved by bytes.
        ByteBuffer b = ByteBuffer.wrap("{\"sym\":\"Z\u00fcrich\"}\n{\"sym\":\"SAP\"}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Z\u00fcrich", json.toTuple(b, schema).getString("sym"));
        assertEquals("SAP", json.toTuple(b, schema).getString("sym"));
        // Both records, separators included, have been consumed.
        assertTrue(!b.hasRemaining());
        b = ByteBuffer.wrap("\n{\"sym\":\"SAP\"}\n".getBytes(StandardCharsets.UTF_8));
        assertNull("a blank line is an empty record", json.toTuple(b, schema));
        assertEquals("SAP", json.toTuple(b, schema).getString("sym"));

        // The map passed to init is changed after init, and the assertions below expect toTuple to
        // see the change.
        settings.put(JSONDataTransformer.PROCESS_AS_HTTP, "true");
        // Two complete requests back to back in one buffer, the second holding the non-ASCII
        // "Köln".
        b = ByteBuffer.wrap((post("Bonn") + post("K\u00f6ln")).getBytes(StandardCharsets.UTF_8));
        assertEquals("Bonn", json.toTuple(b, schema).getString("sym"));
        assertEquals("K\u00f6ln", json.toTuple(b, schema).getString("sym"));
        assertTrue(!b.hasRemaining());
    }

    /** An HTTP request whose body comes in a later read than its headers, the buffer handled as the client handler does. */
    @Test
    public void anHttpRequestIsReadWhenItsBodyHasCome() throws Exception {
        Schema schema = new Schema(null, Schema.createField(DataType.STRING, "sym"));
        JSONDataTransformer json = new JSONDataTransformer();
        Map<String, String> settings = new HashMap<>(json.getDefaultSettings());
        settings.put(JSONDataTransformer.PROCESS_AS_HTTP, "true");
        json.init(settings, LoggerFactory.getLogger(JSONSocketClientTest.class), "localhost", 1, "c", true);
        byte[] request = post("Bonn").getBytes(StandardCharsets.UTF_8);
        // The buffer holds exactly one request, so compact must free room for the missing 5 bytes.
        ByteBuffer b = ByteBuffer.allocate(request.length);
        // Everything except the last 5 bytes of the body is written, then the buffer is flipped
        // for reading.
        b.put(request, 0, request.length - 5).flip();
        // The body is shorter than Content-Length, so no tuple is produced yet.
        assertNull(json.toTuple(b, schema));
        // compact keeps the unread bytes and switches back to writing. The last 5 bytes are
        // appended and the buffer is flipped again.
        b.compact().put(request, request.length - 5, 5).flip();
        assertEquals("Bonn", json.toTuple(b, schema).getString("sym"));
    }

    /** With no Separator setting, a record ends at a newline, in and out. */
    @Test
    public void recordsEndAtANewlineWhenNoSeparatorIsSet() throws Exception {
        Schema schema = new Schema(null, Schema.createField(DataType.STRING, "sym"));
        JSONDataTransformer json = new JSONDataTransformer();
        // An empty map with no defaults, so no Separator is set.
        json.init(new HashMap<String, String>(), LoggerFactory.getLogger(JSONSocketClientTest.class), "localhost", 1, "c", true);
        Tuple t = json.toTuple(ByteBuffer.wrap("{\"sym\":\"SAP\"}\n".getBytes(StandardCharsets.UTF_8)), schema);
        assertEquals("SAP", t.getString("sym"));
        ByteBuffer out = ByteBuffer.allocate(64);
        assertTrue(json.fromTuple(t, out));
        // With these settings the tuple is written as a JSON array of its field values, ended by a
        // newline.
        assertEquals("[\"SAP\"]\n", new String(out.array(), 0, out.position(), StandardCharsets.UTF_8));
    }

    /** An HTTP request whose header block holds non-ASCII text, followed by another request. */
    @Test
    public void anHttpRequestWithNonAsciiHeadersIsReadWhole() throws Exception {
        Schema schema = new Schema(null, Schema.createField(DataType.STRING, "sym"));
        JSONDataTransformer json = new JSONDataTransformer();
        Map<String, String> settings = new HashMap<>(json.getDefaultSettings());
        settings.put(JSONDataTransformer.PROCESS_AS_HTTP, "true");
        json.init(settings, LoggerFactory.getLogger(JSONSocketClientTest.class), "localhost", 1, "c", true);
        // The request path holds "ü" and "ö", so the header block has more bytes than characters.
        // Reading the second request depends on that byte count.
        ByteBuffer b = ByteBuffer.wrap((post("Bonn").replace("POST / ", "POST /Z\u00fcrich-K\u00f6ln ") + post("SAP")).getBytes(StandardCharsets.UTF_8));
        assertEquals("Bonn", json.toTuple(b, schema).getString("sym"));
        assertEquals("SAP", json.toTuple(b, schema).getString("sym"));
        assertTrue(!b.hasRemaining());
    }

    private static String post(String sym) {
        String body = "{\"sym\":\"" + sym + "\"}\n";
        // Content-Length counts UTF-8 bytes. The body {"sym":"Köln"} plus its newline is 15
        // characters but 16 bytes.
        return "POST / HTTP/1.1\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }
}

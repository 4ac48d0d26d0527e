/*
 * Checks the client API against one in-process server per class. One test gives a comma-separated
 * pair of URIs, the first on a port with no listener, and expects the client to work through the
 * second. The other test generates a key pair with keytool and puts a TLS listener from
 * tlsInFrontOfServer in front of the server's plain port. It then runs the sbc program in a child
 * JVM that trusts the same keystore, and checks that the child's tuple reaches a subscriber on the
 * plain URI.
 */
package com.melnodor.sb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.apps.ToolServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client API against a server running In -> Filter price > 10 -> Map -> Out: an HA pair of
 * URIs, and sbs:// URIs, which speak TLS.
 */
public class StreamBaseClientTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    private static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        uri = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    /**
     * Binds port 0 for a free port and closes it on return, so the port has no listener when the
     * caller uses it.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void anHaPairOfUrisWorksThroughTheServerThatIsUp() throws Exception {
        // The first URI of the pair is refused, so status, subscribe and enqueue only succeed if
        // the client moves on to the second.
        try (StreamBaseClient client = new StreamBaseClient("sb://localhost:" + closedPort() + "," + uri)) {
            assertTrue(client.status(false)[0].startsWith("sbd at "));
            client.subscribe("Out");
            Tuple t = client.getStreamProperties("In").getSchema().createTuple();
            t.setString("symbol", "HA");
            // A price of 11 passes the filter price > 10, and the map makes label from symbol and
            // qty, giving HA:2.
            t.setDouble("price", 11);
            t.setInt("qty", 2);
            client.enqueue("In", t);
            DequeueResult r = client.dequeue(30000);
            assertEquals("HA:2", r.getTuple(0).getString("label"));
        }
    }

    /** Accepts TLS connections with the key in the keystore and passes their bytes to and from the server. */
    private static ServerSocket tlsInFrontOfServer(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The same password opens both the keystore and the key, as keytool below sets both.
        kmf.init(ks, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so this side presents its key. Null trust managers and a
        // null random source mean the defaults.
        context.init(kmf.getKeyManagers(), null, null);
        final ServerSocket tls = context.getServerSocketFactory().createServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                // For each TLS connection, a plain connection to the server is opened and bytes
                // are pumped both ways on two threads. The loop ends when the listening socket is
                // closed and accept throws.
                while (true) {
                    Socket outside = tls.accept();
                    Socket inside = new Socket("localhost", server.getPort());
                    copy(outside, inside);
                    copy(inside, outside);
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a relay still running does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return tls;
    }

    private static void copy(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                // Copies until the source reaches end of stream, then half-closes the target. The
                // other side sees the end while replies can still flow back.
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // one side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void anSbsUriEnqueuesOverTls() throws Exception {
        File keystore = new File(tmp.getRoot(), "sbd.jks");
        String bin = System.getProperty("java.home") + "/bin/";
        // Makes a self-signed RSA key for the loopback host name with a matching subject
        // alternative name, so the client's hostname check passes. The keystore doubles as the
        // child's trust store.
        Process keytool = new ProcessBuilder(bin + "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass",
            "secret", "-keypass", "secret", "-alias", "sbd", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
            "san=dns:localhost", "-validity", "2").redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        try (ServerSocket tls = tlsInFrontOfServer(keystore); StreamBaseClient client = new StreamBaseClient(uri)) {
            // Subscribed on the plain URI before the child enqueues, so the tuple reaches this
            // client.
            client.subscribe("Out");
            Process sbc = new ProcessBuilder(bin + "java", "-Djavax.net.ssl.trustStore=" + keystore,
                "-Djavax.net.ssl.trustStorePassword=secret", "-cp", System.getProperty("java.class.path"),
                "com.melnodor.sb.apps.sbc", "-usbs://localhost:" + tls.getLocalPort(), "enqueue", "In")
                .redirectErrorStream(true).start();
            sbc.getOutputStream().write("TLS,50,2\n".getBytes(StandardCharsets.UTF_8));
            // Closing the child's standard input gives it end of input, so its enqueue finishes.
            sbc.getOutputStream().close();
            // The output is read to the end before waitFor, so the child cannot block on a full
            // pipe; the text serves as the failure message.
            String out = new String(sbc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sbc.waitFor(60, TimeUnit.SECONDS));
            assertEquals(out, 0, sbc.exitValue());
            // TLS,50,2 passes the filter and maps to label TLS:2.
            assertEquals("TLS:2", client.dequeue(30000).getTuple(0).getString("label"));
        }
    }
}

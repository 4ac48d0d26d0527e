/*
 * Starts one server for the whole class, with authentication on and a password file of two users
 * each bound to a role, and runs a filter-and-map StreamSQL application in it. startServer stores
 * the listening port in a static field that every test reads through uri, so no test can run
 * before it. The tests cover a client round trip, command errors surfacing as exceptions, the
 * password and role checks, and hand-written socket requests whose protocol header is wrong or
 * absent, which must get status 403. shutdownServer runs last and logs in with the admin role.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One server, with password-file authentication, runs a StreamSQL application for all the tests;
 * the last step shuts it down through the admin client.
 */
public class StreamBaseServerTest {
    /**
     * Only tuples with price above 10 reach Out, each carrying symbol and total = price * qty; the
     * round-trip test's expected count and value depend on this.
     */
    private static final String APP = "CREATE INPUT STREAM In (symbol string, price double, qty int);\n"
            + "CREATE OUTPUT STREAM Out;\n"
            + "SELECT symbol, price * qty AS total FROM In WHERE price > 10 INTO Out;\n";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both fields are set once in startServer; uri reads port, so it is valid only after the
     * server is up.
     */
    private static ServerRunner server;
    private static int port;

    private static String uri(String user, String password) {
        return "sb://localhost:" + port + ";user=" + user + ";password=" + password;
    }

    private static String md5(String password) throws Exception {
        // The password's bytes, in the platform default charset, are MD5-hashed and rendered as
        // hex, the form written next to each user name in the password file below.
        return Util.toHexString(MessageDigest.getInstance("MD5").digest(password.getBytes()));
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Each line is user:hash:role; admin gets SBAdmin and user gets SBUser, and the role test
        // relies on that split when user is refused listConnections.
        File passwd = write("sbpasswd", "admin:" + md5("secret") + ":SBAdmin\nuser:" + md5("pw") + ":SBUser\n");
        SBDConf conf = new SBDConf("<streambase-configuration><authentication>"
                + "<param name=\"enabled\" value=\"true\"/>"
                + "<param name=\"filepath\" value=\"" + passwd.getPath() + "\"/>"
                + "</authentication></streambase-configuration>");
        // The application file and a fresh data directory both sit in the class-level temporary
        // folder, which the ClassRule removes after the class finishes.
        server = new ServerRunner(conf, write("filter.ssql", APP).getPath(), tmp.newFolder().getPath());
        port = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        // Shutdown is an admin command, so it uses the admin login; ServerRunner.shutdown then
        // joins the server thread and asserts exit code 0.
        server.shutdown(uri("admin", "secret"));
    }

    @Test
    public void clientEnqueuesAndDequeuesThroughTheServer() throws Exception {
        StreamBaseClient client = new StreamBaseClient(uri("user", "pw"));
        client.subscribe("Out");
        Tuple t = client.getStreamProperties("In").getSchema().createTuple();
        t.setString("symbol", "IBM");
        t.setDouble("price", 5);
        t.setInt("qty", 3);
        client.enqueue("In", t);
        // The first enqueue had price 5 and is filtered out; the same tuple reused with price 20
        // gives total 20 * 3 = 60, so exactly one tuple comes back.
        t.setDouble("price", 20);
        client.enqueue("In", t);
        DequeueResult r = client.dequeue(30000);
        assertEquals(DequeueResult.GOOD, r.getStatus());
        assertEquals(1, r.getTupleCount());
        assertEquals(60.0, r.getTuple(0).getDouble("total"), 0);
        client.close();
    }

    @Test
    public void commandErrorsReachTheClientAsStreamBaseExceptions() throws Exception {
        StreamBaseClient client = new StreamBaseClient(uri("user", "pw"));
        try {
            client.getStreamProperties("NoSuchStream");
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchStream"));
        }
        client.close();
    }

    @Test
    public void eachCommandNeedsAPasswordAndARoleThatPermitsIt() throws Exception {
        try {
            // A wrong password already fails when the admin client is constructed, with a message
            // naming the user.
            new StreamBaseAdminClient(uri("admin", "wrong"));
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("admin"));
        }
        StreamBaseAdminClient user = new StreamBaseAdminClient(uri("user", "pw"));
        try {
            // The password is right, but the SBUser role does not permit listConnections, so the
            // refusal names the command; the admin login just below is allowed it.
            user.listConnections();
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("listConnections"));
        }
        assertTrue(new StreamBaseAdminClient(uri("admin", "secret")).listConnections() != null);
    }

    @Test
    public void tupleConnectionWithAnotherProtocolIsForbidden() throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            // The request line and a protocol header are written by hand; the first response line
            // is the status line, which must carry 403.
            out.write("X-SB /default HTTP/1.0\r\nprotocol: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            assertTrue(status, status.contains(" 403 "));
        }
    }

    @Test
    public void tupleConnectionWithoutAProtocolIsForbidden() throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream out = s.getOutputStream();
            out.write("X-SB /default HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The read timeout makes readLine throw after 30 seconds instead of blocking forever;
            // a null status line, from a closed stream, also fails the assertion.
            s.setSoTimeout(30000);
            String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            assertTrue(status, status != null && status.contains(" 403 "));
        }
    }
}

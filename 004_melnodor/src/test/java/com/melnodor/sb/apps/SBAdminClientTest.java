/*
 * Drives the admin client against one in-process server per class, mostly on containers added from
 * a copied application file whose operator P rewrites symbol. Each command goes through sbadmin,
 * which passes the server URI and returns what was printed. Tuple flow is checked by starting an
 * SBClientTest.Dequeue before enqueueing with sbcWithInput, then reading its output with await.
 * Every test that adds a container removes it again, several in finally blocks, so the listing
 * checked in the first test holds only default and system besides its own container.
 */
package com.melnodor.sb.apps;

import static com.melnodor.sb.apps.SBClientTest.expect;
import static com.melnodor.sb.apps.SBClientTest.run;
import static com.melnodor.sb.apps.SBClientTest.sbcWithInput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbadmin against a running server: containers added from a file (In -> Java operator P, which
 * puts its property prefix before symbol -> Out), its operators, connections and leadership.
 */
public class SBAdminClientTest {
    /**
     * One temporary folder for the whole class holds the server's data directory, the copied
     * application and any saved archive.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    private static String uri;
    private static String app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server's default container runs the filter-map application, and containers added by
        // the tests sit beside it.
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        uri = server.startAndWait();
        // addContainer takes a path on disk, so the application resource is copied to a real file.
        app = tmp.newFile("prefix.sbapp").getPath();
        // newFile has already created the empty file, so without REPLACE_EXISTING the copy would
        // fail with FileAlreadyExistsException. The resource name is relative, so it is looked up
        // in this class's package.
        Files.copy(SBAdminClientTest.class.getResourceAsStream("prefix.sbapp"), new File(app).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    /**
     * Puts -u and the server URI before the given arguments and returns what one fresh admin
     * client printed. A refused command propagates as StreamBaseException.
     */
    private static String sbadmin(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "-u" + uri;
        System.arraycopy(args, 0, all, 1, args.length);
        return run(new SBAdminClient("jsbadmin"), all);
    }

    @Test
    public void containerAddedFromAFileRunsTakesEnqueueStatusAndIsRemoved() throws Exception {
        sbadmin("addContainer", "ops", app);
        assertEquals("container\tdefault\ncontainer\tops\ncontainer\tsystem\n", sbadmin("list", "container"));
        // The Dequeue constructor waits until it is subscribed, so every enqueue below can reach
        // it.
        SBClientTest.Dequeue out = new SBClientTest.Dequeue("-u" + uri, "dequeue", "ops.Out");
        sbcWithInput("A,1\n", "-u" + uri, "enqueue", "ops.In");
        sbadmin("modifyContainer", "ops", "--enqueue=DROP_TUPLES");
        sbcWithInput("B,2\n", "-u" + uri, "enqueue", "ops.In");
        sbadmin("modifyContainer", "ops", "--enqueue=ENABLED");
        sbcWithInput("C,3\n", "-u" + uri, "enqueue", "ops.In");
        // While enqueue is DROP_TUPLES the B tuple is dropped, so only A and C come out. Each
        // carries the x- prefix, and the number is printed as a double: A,1 becomes x-A,1.0.
        assertEquals("x-A,1.0\nx-C,3.0\n", out.await(2));
        sbadmin("removeContainer", "ops");
        assertEquals("container\tdefault\ncontainer\tsystem\n", sbadmin("list", "container"));
    }

    @Test
    public void enqueueIntoAContainerWithEnqueueDisabledIsRefused() throws Exception {
        sbadmin("addContainer", "off", app, "--enqueue=DISABLED");
        try {
            // over the tuple connection, then connectionless
            String[][] enqueues = { { "-u" + uri, "enqueue", "off.In" }, { "-u" + uri, "enqueue", "-c", "off.In" } };
            for (String[] enqueue : enqueues) {
                try {
                    sbcWithInput("A,1\n", enqueue);
                    // fail throws AssertionError, which the StreamBaseException catch does not
                    // take, so an accepted enqueue ends the test.
                    fail(String.join(" ", enqueue) + " not refused");
                } catch (StreamBaseException e) {
                    assertTrue(e.toString(), ErrorFormatter.format(e).contains("Enqueue disabled on stream: off.In"));
                }
            }
        } finally {
            // Runs even when an assertion fails, so the container does not stay behind on the
            // shared server.
            sbadmin("removeContainer", "off");
        }
    }

    /**
     * The timeout ends the test if a command hangs, for instance an enqueue that blocks while the
     * container is suspended.
     */
    @Test(timeout = 120000)
    public void enqueueIntoASuspendedContainerReturnsAndTheTupleComesOutAfterResume() throws Exception {
        sbadmin("addContainer", "sus", app, "--suspend");
        try {
            SBClientTest.Dequeue out = new SBClientTest.Dequeue("-u" + uri, "dequeue", "sus.Out");
            // The container starts suspended. This enqueue must still return, and nothing comes
            // out until the resume below.
            sbcWithInput("A,1\n", "-u" + uri, "enqueue", "sus.In");
            sbadmin("resume", "sus");
            assertEquals("x-A,1.0\n", out.await(1));
        } finally {
            sbadmin("removeContainer", "sus");
        }
    }

    @Test
    public void javaOperatorPropertiesAndStatesAreManaged() throws Exception {
        sbadmin("addContainer", "ops2", app);
        // Without a property name, every property is printed as name : value; with a name, only
        // the value is printed.
        assertEquals("prefix : x-\n", sbadmin("getOperatorProperty", "ops2.P"));
        sbadmin("setOperatorProperty", "ops2.P", "prefix", "y-");
        assertEquals("y-\n", sbadmin("getOperatorProperty", "ops2.P", "prefix"));
        sbadmin("suspend", "ops2");
        // status --operators prints one container.operator=STATE line per operator, and here there
        // is exactly one.
        assertEquals("ops2.P=SUSPENDED\n", sbadmin("status", "--operators", "ops2"));
        sbadmin("resume", "ops2");
        assertEquals("ops2.P=STARTED\n", sbadmin("status", "--operators", "ops2"));
        // no name: every container
        sbadmin("suspend");
        assertEquals("ops2.P=SUSPENDED\n", sbadmin("status", "--operators", "ops2"));
        sbadmin("resume");
        assertEquals("ops2.P=STARTED\n", sbadmin("status", "--operators", "ops2"));
        // Naming the same operator twice still ends in SHUTDOWN, and restart brings it back to
        // STARTED.
        sbadmin("shutdown", "ops2.P", "ops2.P");
        assertEquals("ops2.P=SHUTDOWN\n", sbadmin("status", "--operators", "ops2"));
        sbadmin("restart", "ops2.P");
        assertEquals("ops2.P=STARTED\n", sbadmin("status", "--operators", "ops2"));
        sbadmin("removeContainer", "ops2");
    }

    @Test
    public void savedContainerArchiveIsAddedAgainAndRuns() throws Exception {
        String sbar = tmp.getRoot() + "/ops3.sbar";
        sbadmin("addContainer", "ops3", app);
        sbadmin("saveContainer", "ops3", sbar);
        sbadmin("removeContainer", "ops3");
        // The archive is added under a new name after the original container is gone. The x-
        // prefix in the output shows that P's property came back with it.
        sbadmin("addContainer", "ops4", sbar);
        SBClientTest.Dequeue out = new SBClientTest.Dequeue("-u" + uri, "dequeue", "ops4.Out");
        sbcWithInput("A,1\nB,2\n", "-u" + uri, "enqueue", "ops4.In");
        assertEquals("x-A,1.0\nx-B,2.0\n", out.await(2));
        sbadmin("removeContainer", "ops4");
    }

    @Test
    public void connectionsAreListedAndKilledAndLeadershipIsSet() throws Exception {
        SBClientTest.Dequeue out = new SBClientTest.Dequeue("-u" + uri, "dequeue", "Out");
        // The first listed connection subscribed to default.Out is taken to be the Dequeue above,
        // and group 1 is its id.
        Matcher m = Pattern.compile("connection-id=(\\w+) .*subscriptions=default.Out").matcher(sbadmin("listConnections"));
        assertTrue(m.find());
        assertTrue(sbadmin("killConnection", m.group(1)).startsWith("Killed connection-id=" + m.group(1)));
        // Killing the connection ends the Dequeue's execute, so its thread finishes within the
        // join.
        out.join(30000);
        assertTrue(!out.isAlive() && !sbadmin("listConnections").contains(m.group(1)));

        assertEquals("LEADER\n", sbadmin("getLeadershipStatus"));
        sbadmin("setLeadershipStatus", "NON_LEADER");
        assertEquals("NON_LEADER\n", sbadmin("getLeadershipStatus"));
        // Leadership is set back so the shared server ends as it started.
        sbadmin("setLeadershipStatus", "LEADER");
    }

    @Test
    public void refusedCommandsAreReported() throws Exception {
        // Each command runs on a fresh admin client and must fail with a StreamBaseException whose
        // formatted text holds the message. Filter is an operator of the default application that
        // is not a Java operator, and system is compiled into the server, so it has no archive to
        // save.
        expect(new SBAdminClient("jsbadmin"), "Unknown leadership status \"BOGUS\"", "-u" + uri, "setLeadershipStatus", "BOGUS");
        expect(new SBAdminClient("jsbadmin"), "Expecting: 1 argument(s) but got: 0", "-u" + uri, "removeContainer");
        expect(new SBAdminClient("jsbadmin"), "Container nosuch does not exist", "-u" + uri, "removeContainer", "nosuch");
        expect(new SBAdminClient("jsbadmin"), "Container default already exists", "-u" + uri, "addContainer", "default", app);
        expect(new SBAdminClient("jsbadmin"), "should be a java operator", "-u" + uri, "getOperatorProperty", "Filter");
        expect(new SBAdminClient("jsbadmin"), "is compiled into the server and has no archive", "-u" + uri,
            "saveContainer", "system", tmp.getRoot() + "/system.sbar");
    }
}

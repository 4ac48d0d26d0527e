/*
 * Starts one embedded server with SbAdmin.sbapp and drives the admin operator through its input
 * streams. The operator suspends and resumes an operator of this app, reads an operator property
 * and the leadership status, and lists connections on this server and on a port with nothing
 * listening. Each command's result comes out on a Done stream and each failure on a Status stream.
 */
package com.melnodor.sb.operator.sbadmin;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SB Admin operator in SbAdmin.sbapp against the server it runs in and a remote one: suspending and resuming
 * an operator, reading an operator property and the leadership status, listing connections; a missing argument
 * and a refused connection on the status port.
 */
public class SbAdminOperatorTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "SbAdmin.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * Sends one tuple with the single int n to the Work stream, which passes through the operator
     * default.Gate.
     */
    private static void work(int n) throws Exception {
        server.getEnqueuer("Work").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { n });
    }

    @Test
    public void operatorsAreSuspendedAndResumed() throws Exception {
        server.getEnqueuer("Operators").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "default.Gate" });
        // Waits up to 10 seconds for the command to finish; the result echoes the command name and
        // the input tuple.
        Tuple done = server.getDequeuer("SuspendDone").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("suspendOperators default.Gate", done.getString("command") + " "
                + done.getTuple("inputTuple").getString("names"));
        work(1);
        // While Gate is suspended, nothing comes out within one second.
        assertEquals(0, server.getDequeuer("Passed").dequeue(1, 1, TimeUnit.SECONDS).size());
        server.getEnqueuer("Resumes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "default.Gate" });
        // Waits for the resume to finish before sending more work, so that work(2) cannot arrive
        // while Gate is still suspended.
        server.getDequeuer("ResumeDone").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        work(2);
        // The next tuple out must be 2, so the tuple sent while Gate was suspended must not come
        // out first.
        assertEquals(2, server.getDequeuer("Passed").dequeue(1).get(0).getInt("n"));
    }

    @Test
    public void propertiesAndLeadershipAreRead() throws Exception {
        // Two requests for the Command property: one names default.Leader, the other has no
        // operator names and must fail.
        server.getEnqueuer("Asks").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "default.Leader", "Command" },
                new Object[] { null, "Command" });
        // The property's value comes back as a one-element list.
        assertEquals(Arrays.asList("getLeadershipStatus"),
                server.getDequeuer("PropertyDone").dequeue(1).get(0).getList("result"));
        assertEquals(Collections.singletonList("LEADER"), server.getDequeuer("LeaderDone").dequeue(1).get(0)
                .getList("result"));
        assertThat(server.getDequeuer("PropertyStatus").dequeue(1).get(0).getString("message"),
                containsString("Command getOperatorProperty needs a value for 'operatorNames'"));
    }

    @Test
    public void aRemoteServerIsAsked() throws Exception {
        // This server's own URI succeeds; a free port on the loopback address has nothing
        // listening, so the second request is refused.
        server.getEnqueuer("Remotes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { server.getURI().toString() },
                new Object[] { "sb://127.0.0.1:" + TestApps.freePort() });
        assertEquals("listConnections", server.getDequeuer("RemoteDone").dequeue(1).get(0).getString("command"));
        Tuple failed = server.getDequeuer("RemoteStatus").dequeue(1).get(0);
        assertEquals("Failed", failed.getString("action"));
        assertThat(failed.getString("message"), containsString("Connection refused"));
    }
}

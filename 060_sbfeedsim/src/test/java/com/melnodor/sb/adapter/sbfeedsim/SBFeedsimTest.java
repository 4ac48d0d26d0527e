/*
 * Drives an embedded server running feedsim.sbapp through its Control input stream and reads its
 * Status and Quotes output streams to check how the feed simulation adapter answers each command.
 * One server and two dequeuers are shared by all tests: start loads the application once, and
 * stopped sends a stop and drains both streams before each test, so every test begins with a
 * stopped simulation and an empty Status queue. command enqueues a control tuple and waits for the
 * first status that is not INFO. quiet waits out quotes still in flight and then asserts silence.
 * app and resource turn test resources into application text and into paths relative to the
 * working directory.
 */
package com.melnodor.sb.adapter.sbfeedsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Feed Simulation adapter in an application (feedsim.sbapp, quotes.sbfs at 20 tuples a
 * second): start, pause, resume and stop commands, scale and maxtuples, load, the JMX bean,
 * refused commands and control port schemas.
 */
public class SBFeedsimTest {
    /**
     * One server and one loaded application for the whole class, so each test must leave the
     * adapter in a state that the next stopped call can reset.
     */
    private static SBServerManager server;
    /**
     * command reads its replies here, so any status a test does not read stays queued until the
     * next stopped drains it.
     */
    private static Dequeuer status;
    private static Dequeuer quotes;

    @BeforeClass
    public static void start() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The application text has @SBFS@ replaced by the path of quotes.sbfs (see app), so the
        // adapter starts with that simulation.
        server.loadAppString(app("feedsim.sbapp"), "default");
        server.startContainers();
        status = server.getDequeuer("Status");
        quotes = server.getDequeuer("Quotes");
        // The adapter reports INITIALIZING once after loading, and reading it here empties Status
        // for the first command; an empty list from a timed-out dequeue would fail at get(0).
        Tuple first = status.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("INITIALIZING", first.getString("Action"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null if getEmbeddedServer threw, and the shutdown is then skipped.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Each test starts from a stopped simulation that waits for "start". */
    @Before
    public void stopped() throws Exception {
        // command waits up to 5 seconds for the reply, so the adapter has to answer a stop even
        // when nothing runs.
        command("stop", null, null);
        // Waits out the quotes that the previous test left in flight.
        quiet();
        // A count of -1 takes every tuple that arrives within 100 ms, such as a COMPLETE that the
        // stop caused, so the test's first command reads its own reply.
        status.dequeue(-1, 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startPauseResumeStop() throws Exception {
        // Before any start nothing is emitted: -1 takes all that arrives in 500 ms, and that must
        // be none.
        assertEquals(0, quotes.dequeue(-1, 500, TimeUnit.MILLISECONDS).size());

        assertEquals("STARTING", command("start", null, null).getString("Action"));
        // At 20 a second, 10 quotes take about half a second, well inside the 5 second wait.
        List<Tuple> got = quotes.dequeue(10, 5, TimeUnit.SECONDS);
        assertEquals(10, got.size());
        for (Tuple t : got) {
            assertTrue(t.toString(), t.getString("symbol").equals("IBM") || t.getString("symbol").equals("MSFT"));
            assertTrue(t.toString(), t.getDouble("price") >= 10 && t.getDouble("price") <= 20);
        }
        // A start while the simulation runs is answered CONTINUING, not STARTING.
        assertEquals("CONTINUING", command("start", null, null).getString("Action"));

        assertEquals("SUSPEND", command("pause", null, null).getString("Action"));
        // Checks that the pause really halts emission once the generation in flight is through.
        quiet();
        assertEquals("RESUME", command("resume", null, null).getString("Action"));
        assertEquals(10, quotes.dequeue(10, 5, TimeUnit.SECONDS).size());

        assertEquals("STOPING", command("stop", null, null).getString("Action"));
        quiet();
        // a stopped simulation starts again from the beginning
        command("start", null, null);
        // The restarted simulation must emit again; 5 quotes suffice to show it.
        assertEquals(5, quotes.dequeue(5, 5, TimeUnit.SECONDS).size());
    }

    /** "scale" multiplies the rate (20/s, 200/s); "maxtuples" ends the simulation with a COMPLETE status. */
    @Test
    public void scaleAndMaxtuplesEndTheSimulation() throws Exception {
        // scale 10 takes the rate from 20 to 200 a second; the number travels in the control
        // tuple's double field.
        assertEquals("CONTINUING", command("scale", 10.0, null).getString("Action"));
        assertEquals("CONTINUING", command("maxtuples", 100.0, null).getString("Action"));
        long started = System.currentTimeMillis();
        command("start", null, null);
        assertEquals(100, quotes.dequeue(100, 5, TimeUnit.SECONDS).size());
        // At 200 a second, 100 quotes take about 500 ms, while unscaled they would take 5 s, so a
        // 3000 ms bound tells the two apart.
        assertTrue("100 tuples at 20 a second, scaled by 10, took " + (System.currentTimeMillis() - started) + " ms",
                System.currentTimeMillis() - started < 3000);
        // COMPLETE is an INFO status, which command skips, so it is read straight off status.
        Tuple complete = status.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("COMPLETE", complete.getString("Action"));
        assertEquals("Simulation complete: Simulation ending", complete.getString("Message"));
        quiet();
        // Scale and maxtuples are put back to 1 and 0, because later tests share the same adapter.
        command("scale", 1.0, null);
        command("maxtuples", 0.0, null);
    }

    /**
     * "load" stops the simulation and replaces it by one whose streams have the same schemas, which
     * then waits for "start"; it refuses another.
     */
    @Test
    public void loadReplacesTheSimulation() throws Exception {
        // other.sbfs has another output schema on port 1: the load is answered STOPING and the
        // mismatch follows as a second status.
        assertEquals("STOPING", command("load", null, resource("other.sbfs")).getString("Action"));
        assertEquals("Output schema does not match existing schema on port 1",
                status.dequeue(1, 5, TimeUnit.SECONDS).get(0).getString("Message"));
        // constant.sbfs keeps the schemas, so the new simulation initializes and then waits for a
        // start.
        assertEquals("STOPING", command("load", null, resource("constant.sbfs")).getString("Action"));
        assertEquals("INITIALIZING", status.dequeue(1, 5, TimeUnit.SECONDS).get(0).getString("Action"));
        assertEquals(0, quotes.dequeue(-1, 500, TimeUnit.MILLISECONDS).size());
        command("start", null, null);
        // Each quote of constant.sbfs must carry the symbol NEW at a price of exactly 1.0.
        for (Tuple t : quotes.dequeue(5, 5, TimeUnit.SECONDS)) {
            assertEquals("NEW", t.getString("symbol"));
            assertEquals(1.0, t.getDouble("price"), 0);
        }
        // Loads quotes.sbfs again so later tests see the quotes they expect.
        assertEquals("STOPING", command("load", null, resource("quotes.sbfs")).getString("Action"));
        assertEquals("INITIALIZING", status.dequeue(1, 5, TimeUnit.SECONDS).get(0).getString("Action"));
    }

    /** The adapter's MBean pauses, resumes and stops the simulation it runs. */
    @Test
    public void jmxBeanControlsTheSimulation() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The trailing ,* matches names in the StreamBase domain with this type and any further
        // keys; exactly one adapter must be registered.
        Set<ObjectName> names = mbs.queryNames(new ObjectName("StreamBase:type=Embedded Feed Simulations,*"), null);
        assertEquals(names.toString(), 1, names.size());
        ObjectName name = names.iterator().next();
        assertTrue(name.toString(), name.toString().endsWith("Feed"));

        // Null params and signature call an operation that takes no arguments.
        mbs.invoke(name, "StartSimulation", null, null);
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsRunning"));
        assertEquals(5, quotes.dequeue(5, 5, TimeUnit.SECONDS).size());
        mbs.invoke(name, "PauseSimulation", null, null);
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsPaused"));
        quiet();
        mbs.invoke(name, "ResumeSimulation", null, null);
        assertEquals(5, quotes.dequeue(5, 5, TimeUnit.SECONDS).size());
        mbs.invoke(name, "StopSimulation", null, null);
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsStopped"));
        quiet();
    }

    @Test
    public void refusedCommands() throws Exception {
        // rewind is no command: the reply is an ERROR status whose message starts with Unknown
        // command.
        Tuple t = command("rewind", 1.0, null);
        assertEquals("ERROR", t.getString("Type"));
        assertTrue(t.getString("Message"), t.getString("Message").startsWith("Unknown command: "));

        // A negative maxtuples is first answered CONTINUING; the ERROR then comes as a separate
        // status, read directly.
        assertEquals("CONTINUING", command("maxtuples", -1.0, null).getString("Action"));
        t = status.dequeue(1, 5, TimeUnit.SECONDS).get(0);
        assertEquals("ERROR", t.getString("Type"));
        assertTrue(t.getString("Message"), t.getString("Message").contains("Max tuple value can not be negative: -1"));

        // A load with no file name is refused with a message naming the file field, and no
        // simulation runs, so no quotes come within 300 ms.
        t = command("load", null, null);
        assertTrue(t.getString("Message"), t.getString("Message").matches("The file .* field must have a value: .*"));
        assertEquals(0, quotes.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /** The control port needs a string "command" then a double "scale" or "value". */
    @Test
    public void refusedControlPortSchemas() throws Exception {
        // Each case swaps one field declaration in the application text and expects the load to
        // fail typechecking.
        String app = app("feedsim.sbapp");
        assertTypecheckError(app.replace("name=\"command\" type=\"string\"", "name=\"verb\" type=\"string\""),
                "The first field of the control port must be a string and must be named \"command\"");
        assertTypecheckError(app.replace("name=\"value\" type=\"double\"", "name=\"value\" type=\"int\""),
                "The second field of the control port must be a double and must be named \"scale\" or \"value\"");
        assertTypecheckError(app.replace("name=\"file\" type=\"string\"", "name=\"file\" type=\"int\""),
                "If the File Name Field is specified is must exist in the input schema and must be a string");
    }

    private static void assertTypecheckError(String app, String message) throws Exception {
        try {
            // Loaded in its own container, refused, so a load that succeeds leaves default
            // untouched.
            server.loadAppString(app, "refused");
            // fail throws an AssertionError, which is no StreamBaseException, so it escapes the
            // catch below.
            fail("the application loaded: " + app);
        } catch (StreamBaseException e) {
            // String.valueOf turns a null message into the text null, so the check fails with a
            // message instead of throwing.
            assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains(message));
        }
    }

    /**
     * Sends a control tuple and returns the first CONTROL or ERROR status it gives (INFO ones, such
     * as the COMPLETE of a simulation that a stop ends, are passed over).
     */
    private static Tuple command(String command, Double value, String file) throws Exception {
        // Field order follows the Control schema: command string, double value or null, file name
        // or null.
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { command, value, file });
        while (true) {
            List<Tuple> got = status.dequeue(1, 5, TimeUnit.SECONDS);
            // Every status must come within 5 seconds, and a timeout names the command that got no
            // answer.
            assertEquals("no status for " + command, 1, got.size());
            // INFO statuses are skipped, so a pending COMPLETE is never taken as the reply.
            if (!"INFO".equals(got.get(0).getString("Type"))) {
                return got.get(0);
            }
        }
    }

    /**
     * No quotes arrive once those in flight are through: a stream's task sends a second's worth
     * (one generation) before it looks at its state again.
     */
    private static void quiet() throws Exception {
        // The first 1200 ms drain takes the generation in flight (one second's worth); the next
        // 1000 ms must then bring nothing.
        quotes.dequeue(-1, 1200, TimeUnit.MILLISECONDS);
        assertEquals(0, quotes.dequeue(-1, 1000, TimeUnit.MILLISECONDS).size());
    }

    /** The test resource as an operator resource: its path from the working directory, a resource search directory. */
    private static String resource(String name) throws Exception {
        // Example: working directory /w and resource /w/target/test-classes/x/quotes.sbfs give
        // target/test-classes/x/quotes.sbfs.
        return Paths.get("").toAbsolutePath().relativize(Paths.get(SBFeedsimTest.class.getResource(name).toURI())).toString();
    }

    private static String app(String name) throws Exception {
        try (InputStream in = SBFeedsimTest.class.getResourceAsStream(name)) {
            // Every @SBFS@ in the application becomes the relative path of quotes.sbfs; a missing
            // resource yields a null stream and a NullPointerException at readAllBytes.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@SBFS@", resource("quotes.sbfs"));
        }
    }
}

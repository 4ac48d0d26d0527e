/*
 * Starts an embedded server with python.sbconf and Python.sbapp, both with PYTHON replaced by the
 * interpreter path, then drives the In, Control, GlobalIn and InstanceControl streams and reads
 * Out, GlobalOut and Errors. Tests share the one server, so each drains its output streams first,
 * and the script test restores the original script in finally. Commands and data travel on
 * separate streams, so tests that wait for a command to take effect resend input up to 50 times
 * with 200 ms waits until the expected tuple shows.
 */
package com.melnodor.sb.adapter.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Python scripts run for each tuple on a local instance (the worker read from standard input) and on a global
 * instance of the configuration (the worker run from a temporary file), scripts loaded by command, instances
 * stopped and started by command.
 */
public class PythonTest {
    private static SBServerManager server;
    /**
     * The script from the application file, kept to restore it after a test loads others.
     */
    private static String SCRIPT;

    @BeforeClass
    public static void start() throws Exception {
        // (?s) lets . span newlines, so the whole file is replaced by the captured attribute value
        // starting with "import datetime"; only the &#10; and &gt; escapes are undone.
        SCRIPT = TestServer.text("Python.sbapp").replaceAll("(?s).*name=\"script\" value=\"(import datetime[^\"]*)\".*", "$1")
                .replace("&#10;", "\n").replace("&gt;", ">");
        server = TestServer.start(TestServer.text("python.sbconf", "PYTHON", TestServer.PYTHON),
                TestServer.text("Python.sbapp", "PYTHON", TestServer.PYTHON));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * The outputs asserted in the first test follow from these values: l of 2 and 5 gives squares
     * 4 and 25, p.x of 41 gives point x 42.
     */
    private static Tuple input(int id, double a) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        in.setInt("id", id);
        Tuple vars = in.getSchema().getField("inputVars").getSchema().createTuple();
        vars.setDouble("a", a);
        vars.setInt("k", 3);
        vars.setString("name", "py");
        // 1700000000000 ms; the script's later is asserted 90000 ms after it.
        vars.setTimestamp("t", Timestamp.msecs(Timestamp.TIMESTAMP, 1700000000000L));
        vars.setBlobBuffer("b", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        vars.setList("l", Arrays.asList(2L, 5L));
        Tuple p = vars.getSchema().getField("p").getSchema().createTuple();
        p.setInt("x", 41);
        vars.setTuple("p", p);
        in.setTuple("inputVars", vars);
        return in;
    }

    @Test
    public void aScriptTurnsFieldsIntoVariablesAndVariablesIntoFields() throws Exception {
        drain("Out");
        server.getEnqueuer("In").enqueue(input(1, 1.5));
        Tuple out = server.getDequeuer("Out").dequeue(1, 20, TimeUnit.SECONDS).get(0);
        assertEquals(1, out.getInt("id"));
        Tuple vars = out.getTuple("outputVars");
        assertEquals(4.5, vars.getDouble("total"), 0);
        assertEquals(2L, vars.getLong("count"));
        assertEquals("PY", vars.getString("upper"));
        assertTrue(vars.getBoolean("positive"));
        assertEquals(1700000090000L, vars.getTimestamp("later").toMsecs());
        assertEquals(Arrays.asList((byte) 3, (byte) 2, (byte) 1), asList(vars.getBlobBuffer("reversed").copyBytes()));
        assertEquals(Arrays.asList(4, 25), vars.getList("squares"));
        assertEquals(42, vars.getTuple("point").getInt("x"));
        assertEquals("py", vars.getTuple("point").getString("label"));
        // inputVars is not copied to the output.
        assertTrue(!out.getSchema().hasField("inputVars"));
    }

    /**
     * Arrays.asList on a byte[] would give a one-element list holding the array, so each byte is
     * boxed first.
     */
    private static java.util.List<Byte> asList(byte[] bytes) {
        Byte[] b = new Byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = bytes[i];
        }
        return Arrays.asList(b);
    }

    @Test
    public void aLoadedScriptReplacesTheScriptAndItsErrorsGoToTheErrorStream() throws Exception {
        drain("Out", "Errors");
        try {
            // the control port and the data port are enqueued apart: tuples go until the new script shows
            command("Load", "total = a / 0");
            // A division by zero in the script reaches the Errors stream instead of Out.
            String error = untilError(3);
            assertTrue(error, error.contains("ZeroDivisionError: float division by zero"));

            command("Load", "total = -a");
            error = untilError(4);
            // This script sets only total, so reading the output variable count fails.
            assertTrue(error, error.contains("NameError: name 'count' is not defined"));

            // All other outputs are set to None, which come out null; the loop waits for a tuple
            // with a null count, since tuples before the load still run the earlier script.
            command("Load", "total = -a\ncount = upper = positive = later = reversed = squares = point = None");
            Tuple vars = null;
            for (int i = 0; i < 50 && vars == null; i++) {
                server.getEnqueuer("In").enqueue(input(5, 2.0));
                for (Tuple t : server.getDequeuer("Out").dequeue(1, 200, TimeUnit.MILLISECONDS)) {
                    vars = t.getTuple("outputVars").isNull("count") ? t.getTuple("outputVars") : null;
                }
            }
            assertEquals(-2.0, vars.getDouble("total"), 0);
            assertTrue(vars.isNull("point"));
        } finally {
            // Restores the original script even after a failure, so later tests see it.
            command("Load", SCRIPT);
            drain("Out", "Errors");
        }
    }

    /** Enqueues tuples until the script fails on one, and returns the error tuple. */
    private static String untilError(int id) throws Exception {
        return untilError("In", input(id, 1.0));
    }

    /**
     * Resends the same input up to 50 times, waiting 200 ms each time, and returns the text of the
     * first error tuple.
     */
    private static String untilError(String stream, Tuple input) throws Exception {
        for (int i = 0; i < 50; i++) {
            server.getEnqueuer(stream).enqueue(input);
            for (Tuple t : server.getDequeuer("Errors").dequeue(1, 200, TimeUnit.MILLISECONDS)) {
                return t.toString();
            }
        }
        throw new AssertionError("no error");
    }

    /**
     * Dequeues until one 300 ms wait brings nothing, removing tuples left by earlier tests.
     */
    private static void drain(String... streams) throws Exception {
        for (String stream : streams) {
            while (!server.getDequeuer(stream).dequeue(1, 300, TimeUnit.MILLISECONDS).isEmpty()) {
                // older tuples
            }
        }
    }

    /**
     * A Control tuple carries a command and the script it applies to.
     */
    private static void command(String command, String script) throws Exception {
        Tuple t = server.getEnqueuer("Control").getSchema().createTuple();
        t.setString("Command", command);
        t.setString("Script", script);
        server.getEnqueuer("Control").enqueue(t);
    }

    /**
     * Two tuples to the same global instance: the second sees calls 2, so variables last between
     * tuples.
     */
    @Test
    public void aGlobalInstanceKeepsItsVariablesUntilItIsStoppedAndStarted() throws Exception {
        drain("GlobalOut", "Errors");
        Tuple in = server.getEnqueuer("GlobalIn").getSchema().createTuple();
        in.setInt("id", 1);
        server.getEnqueuer("GlobalIn").enqueue(in);
        server.getEnqueuer("GlobalIn").enqueue(in);
        java.util.List<Tuple> out = server.getDequeuer("GlobalOut").dequeue(2, 20, TimeUnit.SECONDS);
        assertEquals("hello", out.get(0).getTuple("outputVars").getString("greeting"));
        assertEquals(2, out.get(1).getTuple("outputVars").getInt("calls"));

        instanceCommand("stop");
        String error = untilError("GlobalIn", in);
        // Once stopped, the instance is unknown, so each tuple fails with this error.
        assertTrue(error, error.contains("No such instance: shared"));

        // started again, from the configuration: a new process
        instanceCommand("start");
        Tuple vars = null;
        for (int i = 0; i < 50 && vars == null; i++) {
            server.getEnqueuer("GlobalIn").enqueue(in);
            for (Tuple t : server.getDequeuer("GlobalOut").dequeue(1, 200, TimeUnit.MILLISECONDS)) {
                vars = t.getTuple("outputVars");
            }
        }
        // The restarted process starts its variables afresh, so calls is 1 again.
        assertEquals(1, vars.getInt("calls"));
    }

    /**
     * Sends a stop or start command for the global instance.
     */
    private static void instanceCommand(String command) throws Exception {
        Tuple t = server.getEnqueuer("InstanceControl").getSchema().createTuple();
        t.setString("command", command);
        server.getEnqueuer("InstanceControl").enqueue(t);
    }
}

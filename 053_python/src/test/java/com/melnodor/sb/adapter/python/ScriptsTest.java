/*
 * Writes a numpy script into the working directory, starts one embedded server with the Python
 * configuration and the Scripts application, and drives it through input streams whose tuples
 * carry an inputVars tuple holding values and factor. Results come back as an outputVars tuple on
 * output streams, and errors on Errors. All tests share the server and scale.py, so each test
 * sends its own tuple and dequeues exactly one result. The delivered-script test needs the
 * artifact to be accepted before it sends on DeliveredIn.
 */
package com.melnodor.sb.adapter.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A script file with numpy arrays run asynchronously, a script delivered as an artifact, an instance whose Python
 * cannot start.
 */
public class ScriptsTest {
    /**
     * Shared by every test: created once in start and shut down in stop.
     */
    private static SBServerManager server;

    /**
     * scale.py is written before TestServer.start so it exists when the application loads; with
     * the inputs from send, scaled is [2.0, 5.0], mean 3.5, grid 2 by 3 and flag 0.5.
     */
    @BeforeClass
    public static void start() throws Exception {
        // the script file, found in the server's working directory
        Files.write(Paths.get("scale.py"), ("import numpy\nscaled = numpy.array(values) * factor\nmean = scaled.mean()\n"
                + "grid = numpy.arange(6).reshape(2, 3)\nflag = factor / 4\n"
                + "small = numpy.array([200, 1], dtype=numpy.uint8)\nhalf = numpy.float16(1.0)\n").getBytes(StandardCharsets.UTF_8));
        // In both texts @PYTHON@ is replaced by the interpreter path.
        server = TestServer.start(TestServer.text("python.sbconf", "PYTHON", TestServer.PYTHON),
                TestServer.text("Scripts.sbapp", "PYTHON", TestServer.PYTHON));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server stays null when start failed before assigning it, so there is nothing to shut
        // down.
        if (server != null) {
            server.shutdownServer();
        }
    }

    private static void send(String stream) throws Exception {
        // The tuple is built from the enqueuer's own schema, and the nested inputVars tuple from
        // that field's schema, so the fields match what the application declares.
        Tuple in = server.getEnqueuer(stream).getSchema().createTuple();
        Tuple vars = in.getSchema().getField("inputVars").getSchema().createTuple();
        // values [1.0, 2.5] with factor 2 gives scaled [2.0, 5.0] and mean (2.0 + 5.0) / 2 = 3.5.
        vars.setList("values", Arrays.asList(1.0, 2.5));
        vars.setInt("factor", 2);
        in.setTuple("inputVars", vars);
        server.getEnqueuer(stream).enqueue(in);
    }

    @Test
    public void numpyArraysAndScalarsBecomeListsAndNumbers() throws Exception {
        send("In");
        // Waits up to 20 seconds for one tuple; get(0) throws if none came.
        Tuple vars = server.getDequeuer("ScaledOut").dequeue(1, 20, TimeUnit.SECONDS).get(0).getTuple("outputVars");
        assertEquals(Arrays.asList(2.0, 5.0), vars.getList("scaled"));
        assertEquals(3.5, vars.getDouble("mean"), 0);
        // arange(6).reshape(2, 3) gives rows [0, 1, 2] and [3, 4, 5], which arrive as nested lists
        // of longs.
        assertEquals(Arrays.asList(Arrays.asList(0L, 1L, 2L), Arrays.asList(3L, 4L, 5L)), vars.getList("grid"));
    }

    @Test
    public void unsignedHalfAndFractionalValuesKeepTheirValues() throws Exception {
        send("In");
        Tuple vars = server.getDequeuer("ScaledOut").dequeue(1, 20, TimeUnit.SECONDS).get(0).getTuple("outputVars");
        // 200 fits a uint8 and must arrive as the int 200, beside 1.
        assertEquals(Arrays.asList(200, 1), vars.getList("small"));
        assertEquals(1.0, vars.getDouble("half"), 0);
        // flag = 2 / 4 = 0.5, which Python holds true
        assertTrue(vars.getBoolean("flag"));
    }

    @Test
    public void aDeliveredScriptRunsAndAMissingPythonIsReported() throws Exception {
        // The script goes Base64 encoded; len(values) * factor = 2 * 2 = 4, so answer is "scaled 4
        // values".
        String result = Artifacts.deliver("PYTHON_SCRIPT", "proj/script.py", "1",
                Base64.getEncoder().encodeToString("answer = 'scaled %d values' % (len(values) * factor)".getBytes("UTF-8")));
        assertTrue(result, result.contains("default.Delivered\tPASS"));
        send("DeliveredIn");
        assertEquals("scaled 4 values", server.getDequeuer("DeliveredOut").dequeue(1, 20, TimeUnit.SECONDS).get(0)
                .getTuple("outputVars").getString("answer"));
        // The error tuple for BrokenIn must name the interpreter path that instance was given.
        send("BrokenIn");
        String error = server.getDequeuer("Errors").dequeue(1, 20, TimeUnit.SECONDS).get(0).toString();
        assertTrue(error, error.contains("/nonexistent/python"));
    }
}

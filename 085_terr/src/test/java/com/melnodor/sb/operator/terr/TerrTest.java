/*
 * Runs Terr.sbapp in the embedded server against a folder terr that holds init.R and three RDS
 * files written by this machine's Rscript, and checks the R results for each tuple. start writes
 * these files before the application loads, and the folder's path fills the application's @DIR@.
 * All tests share one server, which stop shuts down. run and predict build input tuples from the
 * stream schemas and read Out or PredictOut, while status reads a status stream until a given text
 * turns up. Instances 1 and 2 are the two engines, and 3 names no engine.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * R scripts run per tuple on two R engines loaded with variables, a script, an R object and an artifact; init tuples
 * and tuples for a named engine; R errors on the status port; predict() with a model file, a model a tuple carries,
 * and no model.
 */
public class TerrTest {
    /**
     * One server serves the whole class, so whatever an init tuple or a delivered artifact leaves
     * in the engines stays there for later tests.
     */
    private static SBServerManager server;
    private static Path dir;

    /** Runs R code in this machine's R (the files the application loads are made with it). */
    static void r(String code) throws Exception {
        // The folder is the working directory, so the relative file names in the R code are
        // written into it. inheritIO puts R's output in the test log.
        Process p = new ProcessBuilder("Rscript", "-e", code).directory(dir.toFile()).inheritIO().start();
        // Any exit code other than 0 means R failed, and the setup fails with it.
        assertEquals(0, p.waitFor());
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Paths.get("terr").toAbsolutePath();
        Files.createDirectories(dir);
        // Written before the server starts, so the file exists when the application loads.
        Files.write(dir.resolve("init.R"), "double_it <- function(v) v * 2\n".getBytes(StandardCharsets.UTF_8));
        // The two models fit y = 2x and y = 3x on x = 1, 2, 3. Predicting at x = 4, 5 therefore
        // gives 8, 10 and 12, 15.
        r("saveRDS(3L, 'k.rds'); saveRDS(lm(y ~ x, data.frame(x = c(1, 2, 3), y = c(2, 4, 6))), 'model.rds');"
                + "saveRDS(lm(y ~ x, data.frame(x = c(1, 2, 3), y = c(3, 6, 9))), 'triple.rds')");
        // The folder's absolute path replaces @DIR@ in the application text.
        server = TestServer.start(TestServer.text("Terr.sbapp", "DIR", dir));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is null when start failed before the server existed.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Enqueues a tuple of the variables x = 1.5, names = a, b and n = 2; returns its output tuple when one is awaited. */
    private static Tuple run(String script, Integer instance, boolean init) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        // The variables tuple is made from the nested schema of the terrVars field, so its fields
        // must match the application's input schema.
        Tuple vars = in.getSchema().getField("terrVars").getSchema().createTuple();
        vars.setDouble("x", 1.5);
        vars.setList("names", Arrays.asList("a", "b"));
        vars.setInt("n", 2);
        in.setTuple("terrVars", vars);
        // A null script leaves the field unset.
        if (script != null) {
            in.setString("script", script);
        }
        if (instance != null) {
            in.setInt("terrInstance", instance);
        }
        in.setBoolean("init", init);
        server.getEnqueuer("In").enqueue(in);
        // Init tuples and tuples for instance 3 produce nothing on Out, so nothing is dequeued and
        // null is returned. Any other tuple waits up to 30 s for one output tuple.
        return init || Integer.valueOf(3).equals(instance) ? null
                : server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0);
    }

    /** @return the first status tuple (passing over the others) that contains expected */
    private static String status(String stream, String expected) throws Exception {
        // Makes up to 30 one-second dequeues and stops as soon as expected appears. Every status
        // read is returned, so a failing assertion shows all of them.
        String statuses = "";
        for (int i = 0; i < 30 && !statuses.contains(expected); i++) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 1, TimeUnit.SECONDS)) {
                statuses += t + "\n";
            }
        }
        return statuses;
    }

    @Test
    public void theScriptRunsOnTheVariablesOfTheTupleAndWhatWasLoaded() throws Exception {
        Tuple out = run(null, null, false);
        Tuple result = out.getTuple("terrData");
        assertEquals(69.0, result.getDouble("y"), 0);
        assertEquals("a-b", result.getString("s"));
        assertEquals(Arrays.asList(1.5, 3.0), result.getList("v"));
        assertEquals("hello", result.getString("greeting"));
        assertEquals(1.5, out.getTuple("inputTuple").getTuple("terrVars").getDouble("x"), 0);
        // The timing tuple reports the engine that ran the script, and either of the two may be
        // chosen.
        int instance = out.getTuple("timing").getInt("terrInstance");
        assertTrue(String.valueOf(instance), instance == 1 || instance == 2);
    }

    @Test
    public void initTuplesReachEveryEngineAndATupleTheEngineItNames() throws Exception {
        String script = "s <- marker; y <- x; v <- x; greeting <- ''";
        // With init true, run returns at once. The runs on instances 1 and 2 that follow show that
        // marker reached both engines.
        run("marker <- 'everywhere'", null, true);
        for (int instance = 1; instance <= 2; instance++) {
            Tuple out = run(script, instance, false);
            assertEquals(instance, out.getTuple("timing").getInt("terrInstance"));
            assertEquals("everywhere", out.getTuple("terrData").getString("s"));
        }
        // Instance 3 is beyond the two engines, so there is no output, only an error on Status.
        run(script, 3, false);
        String error = status("Status", "Instance number referenced does not exist");
        assertTrue(error, error.contains("Instance number referenced does not exist"));
    }

    @Test
    public void emptyAndIntegerRVectorsFillTheDoubleAndStringFields() throws Exception {
        Tuple result = run("y <- integer(0); s <- character(0); v <- c(NA, 1L); greeting <- 'g'", null, false)
                .getTuple("terrData");
        // Zero-length R vectors become null fields. In the list, NA becomes a null element and the
        // integer 1L becomes 1.0.
        assertTrue(result.isNull("y"));
        assertTrue(result.isNull("s"));
        assertEquals(Arrays.asList(null, 1.0), result.getList("v"));
        assertEquals("g", result.getString("greeting"));
    }

    @Test
    public void anRErrorGoesToTheStatusPortAndTheTupleStillGoesOut() throws Exception {
        // Even though the script fails, the input tuple still reaches Out, carried in inputTuple.
        Tuple out = run("stop('no such model')", null, false);
        assertEquals(1.5, out.getTuple("inputTuple").getTuple("terrVars").getDouble("x"), 0);
        String error = status("Status", "Error: no such model");
        assertTrue(error, error.contains("Error running on instance[") && error.contains("Error: no such model"));
    }

    @Test
    public void aDeliveredScriptRunsOnEveryEngine() throws Exception {
        // Delivers an R_SCRIPT artifact at proj/extra.r whose content is Base64. The reply must
        // show PASS for default.General before each engine is asked for extra.
        String result = Artifacts.deliver("R_SCRIPT", "proj/extra.r", "1",
                Base64.getEncoder().encodeToString("extra <- 'from artifact'".getBytes(StandardCharsets.UTF_8)));
        assertTrue(result, result.contains("default.General\tPASS"));
        for (int instance = 1; instance <= 2; instance++) {
            Tuple out = run("s <- extra; y <- x; v <- x; greeting <- ''", instance, false);
            assertEquals("from artifact", out.getTuple("terrData").getString("s"));
        }
    }

    private static List<?> predict(String stream, byte[] model) throws Exception {
        Tuple in = server.getEnqueuer(stream).getSchema().createTuple();
        Tuple vars = in.getSchema().getField("terrVars").getSchema().createTuple();
        Tuple newdata = vars.getSchema().getField("newdata").getSchema().createTuple();
        newdata.setList("x", Arrays.asList(4.0, 5.0));
        vars.setTuple("newdata", newdata);
        in.setTuple("terrVars", vars);
        // With a model, the tuple is first enqueued carrying rData, and then the same tuple is
        // enqueued again with rData cleared. Only one output is dequeued afterwards.
        if (model != null) {
            in.setBlobBuffer("rData", ByteArrayView.makeView(model));
            server.getEnqueuer(stream).enqueue(in);
            in.setNull("rData");
        }
        server.getEnqueuer(stream).enqueue(in);
        // Only PredictIn's output is read here. Other streams give an empty list, and the caller
        // reads their status stream instead.
        return stream.equals("PredictIn") ? server.getDequeuer("PredictOut").dequeue(1, 30, TimeUnit.SECONDS).get(0)
                .getTuple("terrData").getList("pred") : Collections.emptyList();
    }

    @Test
    public void predictUsesTheModelFileOrTheModelATupleBrings() throws Exception {
        // Without a model on the tuple, the loaded y = 2x model gives 8 and 10 for x = 4 and 5.
        List<?> pred = predict("PredictIn", null);
        assertEquals(8.0, (Double) pred.get(0), 1e-9);
        assertEquals(10.0, (Double) pred.get(1), 1e-9);
        // The tuple carries the y = 3x model, so the results are 12 and 15.
        pred = predict("PredictIn", Files.readAllBytes(dir.resolve("triple.rds")));
        assertEquals(12.0, (Double) pred.get(0), 1e-9);
        assertEquals(15.0, (Double) pred.get(1), 1e-9);

        // UnloadedIn has no model loaded, so its result is an error on UnloadedStatus instead of a
        // prediction.
        predict("UnloadedIn", null);
        String error = status("UnloadedStatus", "No model file loaded");
        assertTrue(error, error.contains("No model file loaded"));
    }
}

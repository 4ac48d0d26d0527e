/*
 * Runs Terr.sbapp in the embedded server after Rscript has written R data into the folders models
 * and single and script.R has been written to the working directory. Each pair of streams tests
 * one feature: In/Out put fields into a script, StatIn/StatOut set variables before script.R,
 * ScaledIn/ScaledOut use scale from single, BrokenIn/BrokenOut fail in R, and Command sends
 * commands. The tests that rewrite a data file poll the output until the new values appear. status
 * gathers status tuples until an expected text appears. All tests share one server.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * R scripts per tuple in R engines (the stand-in of TERR engines): fields put into the script, or set as variables
 * before a script file; R data preloaded from a folder and loaded again when a file changes; the reset command, status
 * tuples and R errors.
 */
public class TerrTest {
    private static SBServerManager server;

    /** Runs R code in this machine's R, in the server's working directory. */
    private static void r(String code) throws Exception {
        // No directory is set, so the relative paths in the R code resolve against the test's
        // working directory.
        Process p = new ProcessBuilder("Rscript", "-e", code).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @BeforeClass
    public static void start() throws Exception {
        Files.createDirectories(Paths.get("models"));
        // offset is 1, and script.R adds it to v.
        r("offset <- 1; save(offset, file = 'models/offset.RData')");
        Files.createDirectories(Paths.get("single"));
        r("scale <- 2; save(scale, file = 'single/scale.RData')");
        // Builds a data frame of v + offset with label repeated once per value. v and label come
        // from a StatIn tuple's terrVars.
        Files.write(Paths.get("script.R"),
                "out <- data.frame(v = v + offset, label = rep(label, length(v)), stringsAsFactors = FALSE)\n"
                        .getBytes(StandardCharsets.UTF_8));
        server = TestServer.start(TestServer.text("Terr.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Sends id, the values 1.0 and 2.5 and factor 2, then waits up to 30 s for one Out tuple.
     */
    private static Tuple dyn(int id) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        in.setInt("id", id);
        in.setList("values", Arrays.asList(1.0, 2.5));
        in.setDouble("factor", 2);
        server.getEnqueuer("In").enqueue(in);
        return server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0);
    }

    /** @return the first status tuple (passing over the others) that contains expected */
    private static String status(String stream, String expected) throws Exception {
        String statuses = "";
        for (int i = 0; i < 30 && !statuses.contains(expected); i++) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 1, TimeUnit.SECONDS)) {
                statuses += t + "\n";
            }
        }
        return statuses;
    }

    private static void command(String command) throws Exception {
        Tuple t = server.getEnqueuer("Command").getSchema().createTuple();
        t.setString("command", command);
        server.getEnqueuer("Command").enqueue(t);
    }

    @Test
    public void fieldsGoIntoTheScriptAndResetRestartsTheEngine() throws Exception {
        Tuple out = dyn(1);
        assertEquals(1, out.getInt("id"));
        List<?> result = out.getTuple("terrResult").getTuple("double").getList("values");
        assertEquals(7.0, (Double) result.get(0), 0);
        // The second value grows by one with each tuple on the same engine. Its absolute value
        // depends on earlier tests, so only the step of 1 is checked.
        double calls = (Double) result.get(1);
        assertEquals(calls + 1, (Double) dyn(2).getTuple("terrResult").getTuple("double").getList("values").get(1), 0);
        // A Telemetry status tuple carries the script processing text.
        String telemetry = status("Status", "Telemetry");
        assertTrue(telemetry, telemetry.contains("TERR script processing: "));

        // After reset the count starts again, so tuple 3 gets 1.0.
        command("reset");
        assertEquals(1.0, (Double) dyn(3).getTuple("terrResult").getTuple("double").getList("values").get(1), 0);
        // An unknown command produces an error status rather than a result.
        command("jump");
        String error = status("Status", "Invalid command: jump");
        assertTrue(error, error.contains("Invalid command: jump"));
    }

    /**
     * Sends v = 1, 2 and the given label, and returns the data frame from the result.
     */
    private static Tuple stat(String label) throws Exception {
        Tuple in = server.getEnqueuer("StatIn").getSchema().createTuple();
        Tuple vars = in.getSchema().getField("terrVars").getSchema().createTuple();
        vars.setList("v", Arrays.asList(1.0, 2.0));
        vars.setString("label", label);
        in.setTuple("terrVars", vars);
        server.getEnqueuer("StatIn").enqueue(in);
        return server.getDequeuer("StatOut").dequeue(1, 30, TimeUnit.SECONDS).get(0).getTuple("terrResult")
                .getTuple("dataFrame");
    }

    @Test
    public void variablesAndPreloadedDataMeetInTheScriptFileAndChangedDataIsLoadedAgain() throws Exception {
        Tuple frame = stat("a");
        assertEquals(Arrays.asList("v", "label"), frame.getList("names"));
        // With offset 1, v + offset is 2, 3, and label a is repeated on both rows.
        assertEquals(Arrays.asList(2.0, 3.0), ((Tuple) frame.getList("doubles").get(0)).getList("values"));
        assertEquals(Arrays.asList("a", "a"), ((Tuple) frame.getList("strings").get(0)).getList("values"));

        // Rewrites offset as 100, then polls up to 50 times at 100 ms for 101, 102, since the new
        // file is picked up at some later point.
        r("offset <- 100; save(offset, file = 'models/offset.RData')");
        List<?> values = null;
        for (int i = 0; i < 50 && !Arrays.asList(101.0, 102.0).equals(values); i++) {
            Thread.sleep(100);
            values = ((Tuple) stat("b").getList("doubles").get(0)).getList("values");
        }
        assertEquals(Arrays.asList(101.0, 102.0), values);
    }

    /** @return the values of x times scale, or null when the tuple failed */
    private static List<?> scaled(double x) throws Exception {
        Tuple in = server.getEnqueuer("ScaledIn").getSchema().createTuple();
        in.setDouble("x", x);
        server.getEnqueuer("ScaledIn").enqueue(in);
        // Waits up to 5 s. An empty list means the tuple failed, and null is returned.
        List<Tuple> out = server.getDequeuer("ScaledOut").dequeue(1, 5, TimeUnit.SECONDS);
        return out.isEmpty() ? null : out.get(0).getTuple("terrResult").getTuple("double").getList("values");
    }

    @Test
    public void aChangedDataFileInAFolderIsLoadedAgain() throws Exception {
        // With scale 2 from single, 3 becomes 6.
        assertEquals(Arrays.asList(6.0), scaled(3));

        // R saves under another name and the file is moved into place atomically, so the folder
        // never holds a half-written scale.RData.
        r("scale <- 10; save(scale, file = 'single/scale.part')");
        Files.move(Paths.get("single/scale.part"), Paths.get("single/scale.RData"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        List<?> values = null;
        // Up to 300 tries at 100 ms each, plus the wait inside scaled, until 3 × 10 = 30 appears.
        for (int i = 0; i < 300 && !Arrays.asList(30.0).equals(values); i++) {
            Thread.sleep(100);
            values = scaled(3);
        }
        assertEquals(Arrays.asList(30.0), values);
    }

    @Test
    public void anRErrorIsReportedWithItsMessage() throws Exception {
        Tuple in = server.getEnqueuer("BrokenIn").getSchema().createTuple();
        in.setDouble("x", 4);
        server.getEnqueuer("BrokenIn").enqueue(in);
        String error = status("BrokenStatus", "no luck with 4");
        // The status tuple must name the error kind and R's message. Then BrokenOut must stay
        // empty for 500 ms, which shows the failed tuple produces no output.
        assertTrue(error, error.contains("EvaluationError") && error.contains("Error: no luck with 4"));
        assertTrue(server.getDequeuer("BrokenOut").dequeue(1, 500, TimeUnit.MILLISECONDS).isEmpty());
    }
}

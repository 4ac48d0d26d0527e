/*
 * Exercises the scoring operator in one embedded server started once. start writes the graph and
 * zipped SavedModel from Models to files and substitutes the graph's path into the application.
 * The server tests then enqueue frames on In and read Out, ModelStatus or Status. Within the first
 * test, the models stay loaded, so the scores list grows in the order they were added: the
 * start-up graph, the control-port SavedModel, then the delivered artifact. Two tests call package
 * code directly to check zip extraction and list-to-tensor conversion.
 */
package com.melnodor.sb.adapter.tensorflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tensorflow.Tensor;

/**
 * TensorFlow models scored: a GraphDef loaded at start, a zipped SavedModel from the control port and as an
 * artifact; load failures and scoring failures reported.
 */
public class TensorFlowTest {
    private static SBServerManager server;
    private static Path saved;

    @BeforeClass
    public static void start() throws Exception {
        // Absolute paths in the working directory, since the application and the control tuple
        // refer to the files by path.
        Path graph = Paths.get("graph.pb").toAbsolutePath();
        Files.write(graph, Models.graphDef());
        saved = Paths.get("saved.zip").toAbsolutePath();
        Files.write(saved, Models.savedModelZip());
        // @GRAPH@ in the application text becomes the graph file's path.
        server = TestServer.start(TestServer.text("TensorFlow.sbapp", "GRAPH", graph));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Fills frame with x as a float tensor tuple (dataType, shape, value) and w as a plain double,
     * then returns the scores list of the next Out tuple; score(0.5, 1.0, 2.5) feeds w = 0.5 and x
     * = [1, 2.5] with shape [2].
     */
    private static List<?> score(double w, Double... x) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        Tuple frame = in.getSchema().getField("frame").getSchema().createTuple();
        Tuple tensor = frame.getSchema().getField("x").getSchema().createTuple();
        tensor.setString("dataType", "float");
        tensor.setList("shape", Collections.singletonList((long) x.length));
        tensor.setList("value", Arrays.asList(x));
        frame.setTuple("x", tensor);
        frame.setDouble("w", w);
        in.setTuple("frame", frame);
        server.getEnqueuer("In").enqueue(in);
        // Waits up to 20 s for the scored tuple.
        return server.getDequeuer("Out").dequeue(1, 20, TimeUnit.SECONDS).get(0).getList("scores");
    }

    /**
     * Sends one model row (name, URL, type) on Control and returns the next ModelStatus tuple,
     * waiting up to 30 s.
     */
    private static Tuple load(String name, String url, String type) throws Exception {
        Tuple in = server.getEnqueuer("Control").getSchema().createTuple();
        Tuple model = in.getSchema().getField("models").getElementType().getSchema().createTuple();
        model.setString("modelName", name);
        model.setString("modelUrl", url);
        model.setString("modelType", type);
        in.setList("models", Collections.singletonList(model));
        server.getEnqueuer("Control").enqueue(in);
        return server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0);
    }

    private static void assertScores(Tuple score) throws Exception {
        Tuple s = score.getTuple("score");
        // For x = [1, 2.5]: y = 2 x + 1 = [3, 6], with shape [2].
        assertEquals(Arrays.asList(3.0, 6.0), s.getTuple("y").getList("value"));
        assertEquals(Collections.singletonList(2L), s.getTuple("y").getList("shape"));
        // total is a scalar, 9 with an empty shape list; z = 3 * 0.5 = 1.5.
        assertEquals(9.0, s.getTuple("total").getDouble("value"), 0);
        assertEquals(Collections.emptyList(), s.getTuple("total").getList("shape"));
        assertEquals(1.5, s.getTuple("z").getDouble("value"), 0);
    }

    @Test
    public void modelsLoadFromFilesTheControlPortAndArtifactsAndScore() throws Exception {
        // The first ModelStatus tuple reports the graph loaded at start-up, with type GRAPHDEF.
        Tuple started = server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0);
        assertEquals("success", started.getString("status"));
        assertEquals("GRAPHDEF", ((Tuple) started.getList("models").get(0)).getString("modelType"));
        List<?> scores = score(0.5, 1.0, 2.5);
        assertEquals(1, scores.size());
        assertEquals("graph", ((Tuple) scores.get(0)).getString("modelName"));
        assertScores((Tuple) scores.get(0));

        // a SavedModel zip is added to the models
        Tuple status = load("saved", saved.toString(), "Saved Model");
        // The requested type 'Saved Model' is reported back as MODEL.
        assertEquals("success", status.getString("status"));
        assertEquals("MODEL", ((Tuple) status.getList("models").get(0)).getString("modelType"));
        scores = score(0.5, 1.0, 2.5);
        // The SavedModel scores alongside the graph, as the second entry.
        assertEquals(2, scores.size());
        assertScores((Tuple) scores.get(1));

        // a model that is not there: its status, and the others go on
        status = load("missing", "/nonexistent/model.pb", "Graph Definition");
        // A missing file fails only its own load: overall status failure, model status Failure,
        // and the two loaded models still score.
        assertEquals("failure", status.getString("status"));
        assertEquals("Failure", ((Tuple) status.getList("models").get(0)).getString("status"));
        assertEquals(2, score(0.5, 1.0, 2.5).size());

        // The zip goes base64-encoded as an artifact with a project path name; the returned table
        // must show the Scorer operator passing, and a successful ModelStatus follows.
        String result = Artifacts.deliver("TENSORFLOW_MODEL", "proj/saved.zip", "1",
                Base64.getEncoder().encodeToString(Models.savedModelZip()));
        assertTrue(result, result.contains("default.Scorer\tPASS"));
        assertEquals("success", server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0)
                .getString("status"));
        scores = score(0.5, 1.0, 2.5);
        // The delivered model scores third, under the name delivered.
        assertEquals("delivered", ((Tuple) scores.get(2)).getString("modelName"));
        assertScores((Tuple) scores.get(2));
    }

    @Test
    public void aTupleTheModelsCannotScoreIsReportedOnTheStatusPort() throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        Tuple frame = in.getSchema().getField("frame").getSchema().createTuple();
        Tuple tensor = frame.getSchema().getField("x").getSchema().createTuple();
        // complex is a dataType the converter refuses, so scoring this tuple fails.
        tensor.setString("dataType", "complex");
        tensor.setList("shape", Collections.singletonList(1L));
        tensor.setList("value", Collections.singletonList(1.0));
        frame.setTuple("x", tensor);
        frame.setDouble("w", 1);
        in.setTuple("frame", frame);
        server.getEnqueuer("In").enqueue(in);
        String statuses = "";
        // Status may carry other tuples first, so it is read a second at a time, at most 20 times,
        // until the expected message appears.
        for (int i = 0; i < 20 && !statuses.contains("Invalid dataType:complex"); i++) {
            for (Tuple t : server.getDequeuer("Status").dequeue(1, 1, TimeUnit.SECONDS)) {
                statuses += t + "\n";
            }
        }
        assertTrue(statuses, statuses.contains("Invalid dataType:complex"));
    }

    @Test
    public void aResumedScorerKeepsItsModelsOnce() throws Exception {
        // Counts the models first, so the check holds whatever earlier tests loaded.
        int before = score(0.5, 1.0).size();
        StreamBaseAdminClient admin = new StreamBaseAdminClient(server.getURI());
        admin.suspendOperators(Collections.singletonList("default.Scorer"));
        admin.resumeOperators(Collections.singletonList("default.Scorer"));
        // Resuming must not load the models a second time, which would lengthen the scores list.
        assertEquals(before, score(0.5, 1.0).size());
    }

    @Test
    public void aDeflatedZipIsExtractedWhole() throws Exception {
        byte[] pb = Models.graphDef();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // deflated, so that the sizes follow the data instead of the entry's header
            out.putNextEntry(new ZipEntry("model/saved_model.pb"));
            out.write(pb);
            out.closeEntry();
        }
        Path dir = Files.createTempDirectory("unzip");
        // unzip writes under dir, keeping the entry's path.
        TensorFlow.unzip(new ByteArrayInputStream(zip.toByteArray()), dir);
        assertArrayEquals(pb, Files.readAllBytes(dir.resolve("model/saved_model.pb")));
    }

    @Test
    public void aBoolListTakesTheShapeOfItsTuple() throws Exception {
        // Four booleans with shape [2, 2] fill row by row: [[true, false], [false, true]].
        try (Tensor<?> t = TensorFlowConverter.converters.get(DataType.LIST).toTensorFlowField(
                Arrays.asList(true, false, false, true), CompleteDataType.forBoolList(), new long[] { 2, 2 }, "bool")) {
            boolean[][] b = new boolean[2][2];
            t.copyTo(b);
            assertEquals("[[true, false], [false, true]]", Arrays.deepToString(b));
        }
    }
}

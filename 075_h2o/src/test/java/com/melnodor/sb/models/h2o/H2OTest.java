/*
 * Scores H2O models through one embedded server shared by both tests. Before the server starts,
 * the bundled Linear POJO is written to linear.pojo in the working directory. score sends a tuple
 * with id 3, a model name and an x1/x2 frame to In, then returns the scores list read from Out.
 * control sends a single model entry to Control. The first test checks loading, replacement, a
 * failed compile and artifact delivery through ModelStatus and the scores. The second test scores
 * a list of rows and raw columns.
 */
package com.melnodor.sb.models.h2o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * H2O models scored: a POJO compiled at start, models from the control port and an artifact, a compiled model
 * class scoring rows and raw columns.
 */
public class H2OTest {
    /**
     * Created in start and shut down in stop.
     */
    private static SBServerManager server;
    /**
     * Raw bytes of Linear.pojo, reused as the file on disk, as control-port data and as the
     * artifact payload.
     */
    private static byte[] pojo;

    @BeforeClass
    public static void start() throws Exception {
        try (InputStream in = H2OTest.class.getResourceAsStream("Linear.pojo")) {
            pojo = in.readAllBytes();
        }
        // the model of the modelUrls property, found in the server's working directory
        Files.write(Paths.get("linear.pojo"), pojo);
        server = TestServer.start(TestServer.text("H2O.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null when start failed before the server was assigned.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * A null scores field comes back as an empty list, which the tests read as no model answering
     * to that name.
     */
    private static List<?> score(String model, double x1, double x2) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        in.setInt("id", 3);
        in.setString("modelName", model);
        Tuple frame = in.getSchema().getField("frame").getSchema().createTuple();
        frame.setDouble("x1", x1);
        frame.setDouble("x2", x2);
        in.setTuple("frame", frame);
        server.getEnqueuer("In").enqueue(in);
        // Waits up to 20 seconds; if nothing arrives, get(0) throws an IndexOutOfBoundsException.
        Tuple out = server.getDequeuer("Out").dequeue(1, 20, TimeUnit.SECONDS).get(0);
        assertEquals(3, out.getInt("id"));
        return out.isNull("scores") ? Collections.emptyList() : out.getList("scores");
    }

    private static void control(String name, String url, byte[] data) throws Exception {
        Tuple in = server.getEnqueuer("Control").getSchema().createTuple();
        Tuple model = in.getSchema().getField("models").getElementType().getSchema().createTuple();
        model.setString("modelName", name);
        model.setString("modelUrl", url);
        // Null data leaves modelData null instead of an empty blob.
        model.setBlobBuffer("modelData", data == null ? null : ByteArrayView.makeView(data));
        in.setList("models", Collections.singletonList(model));
        server.getEnqueuer("Control").enqueue(in);
    }

    @Test
    public void pojoModelsLoadFromFilesTheControlPortAndArtifacts() throws Exception {
        // This first status comes from loading linear.pojo at start.
        Tuple status = server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0);
        assertEquals("success", status.getString("status"));
        Tuple linear = (Tuple) score("", 1, 2).get(0);
        assertEquals("linear", linear.getString("modelName"));
        assertEquals(9.0, linear.getTuple("score").getDouble("prediction"), 1e-9);

        // the source as data, under another name: the models are replaced
        control("copy", null, pojo);
        assertEquals("success", server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0)
                .getString("status"));
        // Sending only "copy" replaced the whole model set, so "linear" now gets no scores.
        assertEquals(0, score("linear", 1, 2).size());
        assertEquals(3.0, ((Tuple) score("copy", 1, 0).get(0)).getTuple("score").getDouble("prediction"), 1e-9);

        // source that does not compile: the models stay, the failure is only logged
        control("broken", null, "public class Broken extends Nothing {}".getBytes(StandardCharsets.UTF_8));
        // "copy" still scores after the broken source was sent.
        assertEquals(1, score("copy", 0, 0).size());
        // No ModelStatus tuple appears within 500 ms; a status for the failure would make the size
        // 1.
        assertEquals(0, server.getDequeuer("ModelStatus").dequeue(1, 500, TimeUnit.MILLISECONDS).size());

        // deliver loads and then activates, and returns both result tables joined.
        String result = Artifacts.deliver("H2O_POJO", "proj/linear.java", "1", Base64.getEncoder().encodeToString(pojo));
        assertTrue(result, result.contains("default.Pojo\tPASS"));
        assertEquals("success", server.getDequeuer("ModelStatus").dequeue(1, 30, TimeUnit.SECONDS).get(0)
                .getString("status"));
        // The activated artifact is expected to score under the name "delivered".
        assertEquals(6.0, ((Tuple) score("delivered", 1, 1).get(0)).getTuple("score").getDouble("prediction"), 1e-9);
    }

    @Test
    public void aCompiledModelScoresRowsAndRawColumns() throws Exception {
        // frame is a list of tuples with one petal field; both rows use the same schema.
        Tuple in = server.getEnqueuer("RowsIn").getSchema().createTuple();
        Tuple row = in.getSchema().getField("frame").getElementType().getSchema().createTuple();
        row.setDouble("petal", 1.5);
        Tuple other = row.getSchema().createTuple();
        other.setDouble("petal", 3.5);
        in.setList("frame", Arrays.asList(row, other));
        server.getEnqueuer("RowsIn").enqueue(in);
        Tuple species = (Tuple) server.getDequeuer("RowsOut").dequeue(1, 20, TimeUnit.SECONDS).get(0).getList("scores")
                .get(0);
        assertTrue(species.getLong("time1") >= 0);
        List<?> scores = species.getList("score");
        Tuple first = (Tuple) scores.get(0);
        assertEquals("setosa", first.getString("class"));
        // At petal 1.5, SpeciesModel gives 1/(1+exp(2.5-1.5)) = 1/(1+e) ≈ 0.269 for versicolor, so
        // the first row is setosa with probability ≈ 0.731 and score ≈ 0.269.
        double versicolor = 1 / (1 + Math.exp(1));
        assertEquals(1 - versicolor, first.getDouble("probability"), 1e-12);
        assertEquals(versicolor, first.getDouble("score"), 1e-12);
        // The second row, petal 3.5, gives a versicolor probability of about 0.731, above 0.5.
        assertEquals("versicolor", ((Tuple) scores.get(1)).getString("class"));
        // Index 1 of probabilities follows the domain order, setosa then versicolor.
        Tuple p = (Tuple) first.getList("probabilities").get(1);
        assertEquals("versicolor", p.getString("class"));
        assertEquals(versicolor, p.getDouble("probability"), 1e-12);

        Tuple raw = server.getEnqueuer("RawIn").getSchema().createTuple();
        raw.setList("frame", Collections.singletonList(3.5));
        server.getEnqueuer("RawIn").enqueue(raw);
        List<?> preds = ((Tuple) server.getDequeuer("RawOut").dequeue(1, 20, TimeUnit.SECONDS).get(0).getList("scores")
                .get(0)).getList("score");
        // For 3.5, score0 returns label 1.0, then setosa = 1/(1+e) (equal to the versicolor
        // variable above), then versicolor = 1 minus that.
        assertEquals(Arrays.asList(1.0, versicolor, 1 - versicolor), preds);
    }
}

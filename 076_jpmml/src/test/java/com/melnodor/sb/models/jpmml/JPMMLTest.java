/*
 * Scores PMML models through one embedded server that both tests share. score and control build
 * their tuples from the schemas the server reports for In and Control. They enqueue them and wait
 * up to 20 s for the answer on Out or ModelStatus. The first test runs its steps in order: the
 * start-up load, a replacement from the control port, a failed replacement, and two artifact
 * deliveries. Each step relies on the models the step before it left in place.
 */
package com.melnodor.sb.models.jpmml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.InputStream;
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
 * PMML models scored: loaded from a file at start, from the control port (data or URL) and as an artifact.
 */
public class JPMMLTest {
    /**
     * Shared by every test of the class; stays null if start threw before a server was made, which
     * stop checks.
     */
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        // the model of the ModelUrls property, found in the server's working directory
        Files.write(Paths.get("linear.pmml"), pmml("linear.pmml"));
        server = TestServer.start(TestServer.text("JPMML.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Reads a model resource beside this class; a missing resource makes getResourceAsStream
     * return null, so readAllBytes throws NullPointerException.
     */
    private static byte[] pmml(String name) throws Exception {
        try (InputStream in = JPMMLTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Scores one frame with id 7; the output's id shows that fields outside frame pass through to
     * Out. Only the first output tuple is returned.
     */
    private static Tuple score(double x1, double x2, double petal) throws Exception {
        Tuple in = server.getEnqueuer("In").getSchema().createTuple();
        in.setInt("id", 7);
        Tuple frame = in.getSchema().getField("frame").getSchema().createTuple();
        frame.setDouble("x1", x1);
        frame.setDouble("x2", x2);
        frame.setDouble("petal", petal);
        in.setTuple("frame", frame);
        server.getEnqueuer("In").enqueue(in);
        return server.getDequeuer("Out").dequeue(1, 20, TimeUnit.SECONDS).get(0);
    }

    /**
     * Replaces the models with a single model, given by a URL, by inline data or both; null data
     * leaves modelData null. Returns the status tuple the operator emits in reply.
     */
    private static Tuple control(String name, String url, byte[] data) throws Exception {
        Tuple in = server.getEnqueuer("Control").getSchema().createTuple();
        Tuple model = in.getSchema().getField("models").getElementType().getSchema().createTuple();
        model.setString("modelName", name);
        model.setString("modelUrl", url);
        model.setBlobBuffer("modelData", data == null ? null : ByteArrayView.makeView(data));
        in.setList("models", Collections.singletonList(model));
        server.getEnqueuer("Control").enqueue(in);
        return server.getDequeuer("ModelStatus").dequeue(1, 20, TimeUnit.SECONDS).get(0);
    }

    @Test
    public void modelsLoadAndScoreFromFilesTheControlPortAndArtifacts() throws Exception {
        // the model of the property, loaded at start
        Tuple status = server.getDequeuer("ModelStatus").dequeue(1, 20, TimeUnit.SECONDS).get(0);
        // This status of the start-up load must be taken before any control tuple is sent, because
        // dequeue returns the oldest tuple on ModelStatus.
        assertEquals("All models loaded", status.getString("message"));
        assertEquals("linear", ((Tuple) status.getList("models").get(0)).getString("modelName"));
        Tuple out = score(1, 2, 1);
        assertEquals(7, out.getInt("id"));
        List<?> scores = out.getList("scores");
        assertEquals(1, scores.size());
        Tuple linear = (Tuple) scores.get(0);
        assertEquals("linear", linear.getString("modelName"));
        // For x1=1, x2=2, petal=1 the model in linear.pmml gives y=9.
        assertEquals(9.0, linear.getTuple("score").getDouble("y"), 1e-9);
        assertTrue(linear.getLong("time1") >= 0);

        // a model sent as data replaces the models
        status = control("classes", null, pmml("species.pmml"));
        assertEquals("success", status.getString("status"));
        Tuple species = ((Tuple) score(0, 0, 1).getList("scores").get(0)).getTuple("score").getTuple("species");
        assertEquals("setosa", species.getString("result"));
        assertEquals(Arrays.asList("setosa", "versicolor"), field(species.getList("probabilities"), "category"));
        List<Object> p = field(species.getList("probabilities"), "probability");
        // The two probabilities sum to 1: about 0.731 for setosa and 0.269 for versicolor, so
        // setosa is the result.
        assertEquals(Math.E / (Math.E + 1), (Double) p.get(0), 1e-12);
        assertEquals(1 / (Math.E + 1), (Double) p.get(1), 1e-12);

        // a model that cannot be read leaves the models as they were; the failure is only logged
        Tuple in = server.getEnqueuer("Control").getSchema().createTuple();
        // Built inline rather than through control, because control waits for a status tuple and
        // this failure emits none.
        Tuple bad = in.getSchema().getField("models").getElementType().getSchema().createTuple();
        bad.setString("modelName", "bad");
        bad.setString("modelUrl", "file:/nonexistent/model.pmml");
        in.setList("models", Collections.singletonList(bad));
        server.getEnqueuer("Control").enqueue(in);
        assertEquals("versicolor", ((Tuple) score(0, 0, 4).getList("scores").get(0)).getTuple("score")
                .getTuple("species").getString("result"));
        // A 500 ms wait that returns nothing shows the failed load put no tuple on ModelStatus.
        assertEquals(0, server.getDequeuer("ModelStatus").dequeue(1, 500, TimeUnit.MILLISECONDS).size());

        // the artifact of the amsArtifacts property, under the name the property gives it
        String result = Artifacts.deliver("PREDICTIVE_MODEL", "proj/species.pmml", "1",
                Base64.getEncoder().encodeToString(pmml("linear.pmml")));
        // The target's table lists each operator with its outcome; the Scorer operator of the
        // default container must show PASS.
        assertTrue(result, result.contains("default.Scorer\tPASS"));
        assertEquals("success", server.getDequeuer("ModelStatus").dequeue(1, 20, TimeUnit.SECONDS).get(0)
                .getString("status"));
        Tuple delivered = (Tuple) score(2, 0, 0).getList("scores").get(0);
        // The artifact's content is the linear model, but its scores appear under species, the
        // name the amsArtifacts property maps proj/species.pmml to. With x1=2 and the rest 0 it
        // gives y=5.
        assertEquals("species", delivered.getString("modelName"));
        assertEquals(5.0, delivered.getTuple("score").getDouble("y"), 1e-9);

        // a delivered artifact that is no model is refused
        result = Artifacts.deliver("PREDICTIVE_MODEL", "proj/species.pmml", "2",
                Base64.getEncoder().encodeToString("not a model".getBytes("UTF-8")));
        // The result text carries the validation failure in place of PASS.
        assertTrue(result, result.contains("Failed validating"));
    }

    /**
     * Collects one named field of each tuple in list order; the fixed-size list from Arrays.asList
     * is enough for the equality checks.
     */
    private static List<Object> field(List<?> tuples, String name) throws Exception {
        Object[] values = new Object[tuples.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Tuple) tuples.get(i)).getField(name);
        }
        return Arrays.asList(values);
    }

    @Test
    public void rowsOfNamedValuesAreScoredOneByOne() throws Exception {
        // Builds a frame of two rows of name/value pairs. The first row gives x1=1 and x2=1; the
        // second reuses only the x1 pair, so it lacks x2.
        Tuple in = server.getEnqueuer("RowsIn").getSchema().createTuple();
        Tuple row = in.getSchema().getField("frame").getElementType().getSchema().createTuple();
        Tuple pair = row.getSchema().getField("values").getElementType().getSchema().createTuple();
        pair.setString("name", "x1");
        pair.setDouble("value", 1);
        Tuple other = pair.getSchema().createTuple();
        other.setString("name", "x2");
        other.setDouble("value", 1);
        row.setList("values", Arrays.asList(pair, other));
        Tuple second = row.getSchema().createTuple();
        second.setList("values", Collections.singletonList(pair));
        in.setList("frame", Arrays.asList(row, second));
        server.getEnqueuer("RowsIn").enqueue(in);
        List<?> scores = ((Tuple) server.getDequeuer("RowsOut").dequeue(1, 20, TimeUnit.SECONDS).get(0)
                .getList("scores").get(0)).getList("score");
        // The first row, with both inputs, scores y=6.
        assertEquals(6.0, ((Tuple) scores.get(0)).getDouble("y"), 1e-9);
        // x2 missing: the regression has no value
        assertTrue(((Tuple) scores.get(1)).isNull("y"));
    }
}

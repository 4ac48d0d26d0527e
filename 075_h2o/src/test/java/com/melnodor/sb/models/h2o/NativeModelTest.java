/*
 * Trains a GLM in an H2O node inside this JVM on six rows, with x1 and x2 as predictors and y as
 * the response. It records H2O's own prediction for each row and exports the model as a binary
 * file. Then it starts Typecheck.sbapp with its frame schema and a Native model named glm read
 * from that file. Each row is enqueued in turn, and the application's prediction must match H2O's
 * within 1e-9.
 */
package com.melnodor.sb.models.h2o;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import hex.Model;
import hex.ModelBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import water.DKV;
import water.ExtensionManager;
import water.H2O;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

/**
 * A GLM that H2O trains on a few rows and saves in its binary form scores those rows in an application through the
 * Native model type, as H2O scores them.
 */
public class NativeModelTest {
    @Test
    public void aBinaryModelScoresTuplesAsH2ODoes() throws Exception {
        // one H2O node in this JVM, listening on no port; the operator finds it started
        H2O.main(new String[] {"-disable_web", "-disable_net", "-ice_root", "h2o", "-log_level", "ERRR"});
        ExtensionManager.getInstance().registerRestApiExtensions(); // makes the algorithms known
        double[] x1 = {1, 2, 3, 4, 5, 6}, x2 = {2, 1, 4, 3, 6, 5};
        // The frame is stored in DKV under key "rows", so training can find it through _train.
        Frame rows = new Frame(Key.make("rows"), new String[] {"x1", "x2", "y"}, new Vec[] {
            Vec.makeVec(x1, Vec.newKey()), Vec.makeVec(x2, Vec.newKey()),
            Vec.makeVec(new double[] {1.1, 4.8, 3.2, 6.9, 5.1, 9.2}, Vec.newKey())});
        DKV.put(rows);
        Model.Parameters parms = ModelBuilder.makeParameters("glm");
        parms._train = rows._key;
        parms._response_column = "y";
        // trainModel returns a job; get blocks until training ends.
        Model model = (Model) ModelBuilder.make(parms).trainModel().get();
        // Column 0 of the scored frame holds one prediction per row, in row order, read by index
        // in the loop.
        Vec expected = model.score(rows).vec(0);
        File binary = new File("glm.bin").getAbsoluteFile();
        // true overwrites any glm.bin left from an earlier run.
        model.exportBinaryModel(binary.getPath(), true);

        // The arguments are name/value pairs for @SCHEMA@ and @PARAMS@; modelUrls.0.0 is the model
        // name and modelUrls.0.1 its URL, built from an absolute path.
        SBServerManager server = TestServer.start(TestServer.text("Typecheck.sbapp", "SCHEMA",
                "<field name=\"frame\" type=\"tuple\"><schema><field name=\"x1\" type=\"double\"/>"
                        + "<field name=\"x2\" type=\"double\"/></schema></field>",
                "PARAMS", "<param name=\"modelType\" value=\"Native\"/><param name=\"modelUrls.0.0\" value=\"glm\"/>"
                        + "<param name=\"modelUrls.0.1\" value=\"file:" + binary + "\"/>"));
        try {
            for (int i = 0; i < x1.length; i++) {
                Tuple in = server.getEnqueuer("In").getSchema().createTuple();
                Tuple frame = in.getSchema().getField("frame").getSchema().createTuple();
                frame.setDouble("x1", x1[i]);
                frame.setDouble("x2", x2[i]);
                in.setTuple("frame", frame);
                server.getEnqueuer("In").enqueue(in);
                Tuple score = (Tuple) server.getDequeuer("Out").dequeue(1, 60, TimeUnit.SECONDS).get(0)
                        .getList("scores").get(0);
                assertEquals("glm", score.getString("modelName"));
                assertEquals(expected.at(i), score.getTuple("score").getDouble("prediction"), 1e-9);
            }
        } finally {
            // Runs even when an assertion fails; the H2O node is not stopped here.
            server.shutdownServer();
        }
    }
}

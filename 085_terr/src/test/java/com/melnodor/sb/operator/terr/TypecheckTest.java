/*
 * Loads Typecheck.sbapp with the operator class, the input schema and the parameters filled into
 * @CLASS@, @SCHEMA@ and @PARAMS@, and expects each bad setting to stop the load with a given
 * message. assertRefused passes the filled text to TestServer.assertRefused, which searches the
 * messages along the whole cause chain. VARS, HOME and ONE are XML fragments that the tests
 * combine, and most cases add a single bad parameter to ONE. The last test loads a good
 * application in the server's debug mode and checks that a tuple still comes out.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The TERR operators refuse engine settings, input fields, objects to load and models they cannot use.
 */
public class TypecheckTest {
    /**
     * A terrVars tuple with the single double x. TerrPredict accepts exactly one subfield, so
     * adding z makes it refuse the schema.
     */
    private static final String VARS = "<field name=\"terrVars\" type=\"tuple\"><schema><field name=\"x\" type=\"double\"/>"
            + "</schema></field>";
    private static final String HOME = "<param name=\"terrHome\" value=\"/usr/lib/R\"/>";
    /**
     * Starting from the R home plus the output schema One means the message checked comes from the
     * one parameter each case adds.
     */
    private static final String ONE = HOME + "<param name=\"outputSchema\" value=\"One\"/>";

    private static void assertRefused(String operator, String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("Typecheck.sbapp", "CLASS", operator, "SCHEMA", schema, "PARAMS", params),
                expected);
    }

    /**
     * Writes a one-byte file in the working directory and returns its absolute path. The file
     * therefore exists, and only its extension or content can be refused.
     */
    private static String file(String name) throws Exception {
        Path f = Paths.get(name).toAbsolutePath();
        Files.write(f, new byte[] { 1 });
        return f.toString();
    }

    @Test
    public void engineSettingsAndInputFieldsAreChecked() throws Exception {
        // There is no terrHome parameter here.
        assertRefused("TerrGeneral", VARS, "<param name=\"outputSchema\" value=\"One\"/>",
                "TERR Home must be set via property or TERR_HOME environment.");
        // Zero engines is refused.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"terrInstances\" value=\"0\"/>",
                "TERR Instances must be a numeric value greater than 0");
        // Affinity parameters come in pairs, instance then process, and "first" is not an integer.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"terrInstanceProcessAffinity.0.0\" value=\"1\"/>"
                + "<param name=\"terrInstanceProcessAffinity.0.1\" value=\"first\"/>",
                "Process Affinity instance number and process number must be integer values");
        assertRefused("TerrGeneral", VARS + "<field name=\"script\" type=\"int\"/>", ONE,
                "The input schema field script must be of type string");
    }

    @Test
    public void objectsToLoadVariablesAndArtifactsAreChecked() throws Exception {
        String rds = file("object.rds");
        // rdataObjects entries are pairs of path and name. Here the path does not exist.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"rdataObjects.0.0\" value=\"/nonexistent/x.rds\"/>"
                + "<param name=\"rdataObjects.0.1\" value=\"x\"/>", "Unable to locate R Data object: /nonexistent/x.rds");
        // The rds file exists but its name is empty.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"rdataObjects.0.0\" value=\"" + rds + "\"/>"
                + "<param name=\"rdataObjects.0.1\" value=\"\"/>", "rds objects must have a name set");
        // An existing file with a .txt extension is refused for its type.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"rdataObjects.0.0\" value=\"" + file("object.txt") + "\"/>"
                + "<param name=\"rdataObjects.0.1\" value=\"\"/>", "Currently only r, rds, rdata, and rda objects are supported");
        // "1 +" is incomplete R, so the variable's value fails to evaluate and the message names
        // the variable.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"initVariables.0.0\" value=\"v\"/>"
                + "<param name=\"initVariables.0.1\" value=\"1 +\"/>", "Error with variable [v]");
        // The artifact entry is the project part with a slash and nothing after it.
        assertRefused("TerrGeneral", VARS, ONE + "<param name=\"amsArtifacts.0.0\" value=\"proj/\"/>"
                + "<param name=\"amsArtifacts.0.1\" value=\"\"/>", "A project and path is required");
    }

    @Test
    public void predictNeedsOneVariableOneResultAndAnRdsModel() throws Exception {
        // Output schema Two is refused with the single-field message.
        assertRefused("TerrPredict", VARS, HOME + "<param name=\"outputSchema\" value=\"Two\"/>",
                "The output schema must contain a single field");
        assertRefused("TerrPredict", VARS.replace("</schema>", "<field name=\"z\" type=\"double\"/></schema>"), ONE,
                "The input schema field terrVars must be of type tuple and only contain a single sub field");
        // The model file exists but does not have an rds extension.
        assertRefused("TerrPredict", VARS, ONE + "<param name=\"modelFile\" value=\"" + file("model.txt") + "\"/>",
                "The model file must be an rds file");
    }

    @Test
    public void aDebugPauseWithoutAWebPortStartsAndTheTupleGoesOn() throws Exception {
        // the pause settings work in the server's debug mode only
        System.setProperty("streambase.appgen.debug", "true");
        SBServerManager server = null;
        try {
            // Turns the pause on with web port 0. The default script doubles x, with &lt; escaping
            // < inside the XML attribute.
            server = TestServer.start(TestServer.text("Typecheck.sbapp", "CLASS", "TerrGeneral", "SCHEMA", VARS, "PARAMS",
                    ONE + "<param name=\"pauseBeforeExecution\" value=\"true\"/><param name=\"pauseExecutionWebPort\" value=\"0\"/>"
                    + "<param name=\"defaultScript\" value=\"y &lt;- x * 2\"/>"));
            Tuple in = server.getEnqueuer("In").getSchema().createTuple();
            Tuple vars = in.getSchema().getField("terrVars").getSchema().createTuple();
            vars.setDouble("x", 1.5);
            in.setTuple("terrVars", vars);
            server.getEnqueuer("In").enqueue(in);
            // 1.5 doubled is 3.0, so the pause did not hold the tuple back.
            assertEquals(3.0, server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0).getTuple("terrData")
                    .getDouble("y"), 0);
        } finally {
            // The property is cleared so later tests in the same JVM run without debug mode.
            System.clearProperty("streambase.appgen.debug");
            if (server != null) {
                server.shutdownServer();
            }
        }
    }
}

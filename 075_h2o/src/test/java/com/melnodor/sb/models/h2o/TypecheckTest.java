/*
 * Checks that the H2O operator refuses bad configurations. Each case puts an input schema and
 * parameter XML into the SCHEMA and PARAMS placeholders of the Typecheck application resource. It
 * then starts that application through TestServer and expects the failure messages to contain the
 * given text.
 */
package com.melnodor.sb.models.h2o;

import org.junit.Test;

/**
 * The H2O operator refuses input schemas it cannot score, incomplete properties, and models it cannot load at
 * start.
 */
public class TypecheckTest {
    /**
     * A minimal input: a tuple field frame with one double column. Cases that test another field
     * or a property put it first, so the frame itself is not what is refused.
     */
    private static final String FRAME = "<field name=\"frame\" type=\"tuple\"><schema><field name=\"x1\" type=\"double\"/>"
            + "</schema></field>";

    /**
     * Wraps TestServer.assertRefused so each case states only the schema, the parameters and the
     * expected text.
     */
    private static void assertRefused(String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("Typecheck.sbapp", "SCHEMA", schema, "PARAMS", params), expected);
    }

    @Test
    public void theInputNeedsAFrameOfRowsOrColumns() throws Exception {
        // A lone double field at the top level is not a frame, so the refusal names the missing
        // field.
        assertRefused("<field name=\"x1\" type=\"double\"/>", "", "Missing input field 'frame'");
        assertRefused("<field name=\"frame\" type=\"list\"><element-type type=\"string\"/></field>", "",
                "Invalid 'frame' field type. Expected single or list of tuple or list(double). Got: string");
        // Extra input fields are refused by name, even when the frame is valid.
        assertRefused(FRAME + "<field name=\"scores\" type=\"int\"/>", "", "Unexpected field 'scores'");
        assertRefused(FRAME + "<field name=\"modelName\" type=\"int\"/>", "",
                "If field 'modelName' is present it must be of type string");
    }

    @Test
    public void aCustomSchemaAndWellFormedArtifactsAreRequired() throws Exception {
        assertRefused(FRAME, "<param name=\"useSchema\" value=\"Custom schema\"/>", "Missing schema for model scores");
        assertRefused(FRAME, "<param name=\"amsArtifacts.0.0\" value=\"m\"/><param name=\"amsArtifacts.0.1\" value=\"p\"/>",
                "A project and path is required");
    }

    /**
     * The typecheck accepts these properties, since the expected refusal comes from the model load
     * at start. Any unreadable model therefore stops the container from starting.
     */
    @Test
    public void modelsThatCannotLoadStopTheStart() throws Exception {
        // not a MOJO archive
        assertRefused(FRAME, "<param name=\"modelType\" value=\"MOJO\"/><param name=\"modelUrls.0.0\" value=\"m\"/>"
                + "<param name=\"modelUrls.0.1\" value=\"file:/dev/null\"/>", "Initial models loading failed");
    }
}

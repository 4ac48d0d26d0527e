/*
 * Checks that the JPMML operator refuses bad configurations. Each case substitutes an input schema
 * and parameter XML into the Typecheck application resource. It then expects loading to fail with
 * a message containing the given text.
 */
package com.melnodor.sb.models.jpmml;

import org.junit.Test;

/**
 * The JPMML operator refuses input schemas it cannot score and incomplete properties.
 */
public class TypecheckTest {
    private static final String FRAME = "<field name=\"frame\" type=\"tuple\"><schema><field name=\"x1\" type=\"double\"/>"
            + "</schema></field>";
    /**
     * Names the schema of the scores. Cases testing something else include it, because without it
     * the operator refuses with the missing-schema message, as the second test shows.
     */
    private static final String SCORES = "<param name=\"scoreSchema\" value=\"Scores\"/>";

    private static void assertRefused(String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("Typecheck.sbapp", "SCHEMA", schema, "PARAMS", params), expected);
    }

    @Test
    public void theInputNeedsAFrameOfPrimitiveFields() throws Exception {
        assertRefused("<field name=\"x1\" type=\"double\"/>", SCORES, "Missing input field 'frame'");
        // A frame must be a tuple or a list of tuples; an int is refused with its type in the
        // message.
        assertRefused("<field name=\"frame\" type=\"int\"/>", SCORES,
                "Invalid 'frame' field type. Expected tuple or list(tuple). Got: int");
        // Frame fields must be primitive; a timestamp column is refused by field name and type.
        assertRefused("<field name=\"frame\" type=\"tuple\"><schema><field name=\"t\" type=\"timestamp\"/></schema>"
                + "</field>", SCORES, "Unexpected 'frame' field 't' type: timestamp");
        assertRefused(FRAME + "<field name=\"scores\" type=\"int\"/>", SCORES, "Unexpected field 'scores'");
    }

    @Test
    public void aScoreSchemaAndWellFormedArtifactsAreRequired() throws Exception {
        assertRefused(FRAME, "", "Missing schema for model scores");
        // The second artifact value must hold both a project and a path: 'proj' alone is refused,
        // while 'proj/m.pmml' below gets past this check.
        assertRefused(FRAME, SCORES + "<param name=\"amsArtifacts.0.0\" value=\"m\"/>"
                + "<param name=\"amsArtifacts.0.1\" value=\"proj\"/>", "A project and path is required");
        // An empty model name is refused even when the project and path are well formed.
        assertRefused(FRAME, SCORES + "<param name=\"amsArtifacts.0.0\" value=\"\"/>"
                + "<param name=\"amsArtifacts.0.1\" value=\"proj/m.pmml\"/>", "A model name is required");
    }
}

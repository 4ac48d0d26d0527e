/*
 * Each case fills Typecheck.sbapp with a frame schema and operator parameters, expects loading to
 * fail, and checks the failure's message chain for the expected text.
 */
package com.melnodor.sb.adapter.tensorflow;

import org.junit.Test;

/**
 * The TensorFlow operator refuses frames it cannot feed and malformed artifact rows.
 */
public class TypecheckTest {
    /**
     * SCHEMA and PARAMS are substituted into the application text by name.
     */
    private static void assertRefused(String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("Typecheck.sbapp", "SCHEMA", schema, "PARAMS", params), expected);
    }

    @Test
    public void theFrameFeedsPlaceholdersByName() throws Exception {
        // Refused in turn: no tuple field named frame, a timestamp field inside frame, and a
        // tensor tuple without a string dataType.
        assertRefused("<field name=\"x\" type=\"double\"/>", "", "Missing input field 'frame'");
        assertRefused("<field name=\"frame\" type=\"tuple\"><schema><field name=\"t\" type=\"timestamp\"/></schema>"
                + "</field>", "", "Unexpected 'frame' field 't' type: timestamp");
        assertRefused("<field name=\"frame\" type=\"tuple\"><schema><field name=\"x\" type=\"tuple\"><schema>"
                + "<field name=\"value\" type=\"double\"/></schema></field></schema></field>", "",
                "Frame input schema expecting a field with name dataType and with type String");
    }

    @Test
    public void artifactRowsNeedAProjectPathAndAName() throws Exception {
        String frame = "<field name=\"frame\" type=\"tuple\"><schema><field name=\"w\" type=\"double\"/></schema></field>";
        // The path p/ is refused for lacking a project and path, and an empty first column for
        // lacking a model name.
        assertRefused(frame, "<param name=\"amsArtifacts.0.0\" value=\"m\"/><param name=\"amsArtifacts.0.1\" value=\"p/\"/>",
                "A project and path is required");
        assertRefused(frame, "<param name=\"amsArtifacts.0.0\" value=\"\"/><param name=\"amsArtifacts.0.1\" value=\"p/m\"/>",
                "A model name is required");
    }
}

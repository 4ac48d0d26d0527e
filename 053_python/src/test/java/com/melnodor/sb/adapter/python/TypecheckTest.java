/*
 * Each test fills the Typecheck application's @SCHEMA@ and @PARAMS@ placeholders with an input
 * schema fragment and operator parameters. It then expects loading to fail with a message that
 * contains the given text, searched along the exception's whole cause chain.
 */
package com.melnodor.sb.adapter.python;

import org.junit.Test;

/**
 * The Python operator refuses applications whose schemas or script properties it cannot use.
 */
public class TypecheckTest {
    /**
     * The server configuration stays the same; only the application's schema and parameters vary.
     */
    private static void assertRefused(String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("python.sbconf", "PYTHON", TestServer.PYTHON),
                TestServer.text("Typecheck.sbapp", "SCHEMA", schema, "PARAMS", params), expected);
    }

    @Test
    public void aScriptOrAnArtifactIsRequired() throws Exception {
        assertRefused("<field name=\"id\" type=\"int\"/>", "",
                "A script text is required, otherwise a valid AMS artifact must be provided");
        // With scriptSource File, an artifactName alone gives the file message, and a scriptFile
        // that is missing fails on that file name.
        assertRefused("<field name=\"id\" type=\"int\"/>", "<param name=\"scriptSource\" value=\"File\"/>"
                + "<param name=\"artifactName\" value=\"noproject\"/>",
                "A script file is required, otherwise a valid AMS artifact must be provided");
        assertRefused("<field name=\"id\" type=\"int\"/>", "<param name=\"scriptSource\" value=\"File\"/>"
                + "<param name=\"scriptFile\" value=\"missing.py\"/>", "Failed to load descriptor file missing.py");
        // An inline script is given, yet amsRequiredOnStartup with an artifactName ending in a
        // slash is still refused.
        assertRefused("<field name=\"id\" type=\"int\"/>", "<param name=\"script\" value=\"x = 1\"/>"
                + "<param name=\"amsRequiredOnStartup\" value=\"true\"/><param name=\"artifactName\" value=\"proj/\"/>",
                "A project and path is required");
    }

    @Test
    public void inputVarsMustBeATupleAndOutputVarsIsReserved() throws Exception {
        // inputVars must be a tuple field, and outputVars may not appear in the input schema at
        // all.
        assertRefused("<field name=\"inputVars\" type=\"int\"/>", "<param name=\"script\" value=\"x = 1\"/>",
                "Field 'inputVars' expected to be tuple");
        assertRefused("<field name=\"outputVars\" type=\"int\"/>", "<param name=\"script\" value=\"x = 1\"/>",
                "Field 'outputVars' unexpected in the input schema");
    }
}

package com.melnodor.sb.operator.terr;

import org.junit.Test;

/**
 * The TERR operator refuses scripts, schemas and R data it cannot use.
 */
public class TypecheckTest {
    private static final String X = "<field name=\"x\" type=\"double\"/>";

    private static void assertRefused(String schema, String params, String expected) throws Exception {
        TestServer.assertRefused(TestServer.text("Typecheck.sbapp", "SCHEMA", schema, "PARAMS", params), expected);
    }

    private static String script(String text) {
        return "<param name=\"ScriptSource\" value=\"Script text\"/><param name=\"ScriptData\" value=\"" + text + "\"/>";
    }

    @Test
    public void theScriptAndItsVariablesMustMatchTheInput() throws Exception {
        assertRefused(X, script(""), "The script location must contain a valid script.");
        assertRefused(X, script("result &lt;- $[y] * 2"), "Mismatch in input schema and script variables.");
        assertRefused(X, script("result &lt;- $[x"), "Invalid variable definition in script.");
        assertRefused(X, script("result &lt;- x") + "<param name=\"ProcessingMode\" value=\"Static\"/>",
                "TERR: No field named terrVars present");
    }

    @Test
    public void instancesSchemasAndRDataAreChecked() throws Exception {
        assertRefused(X, script("result &lt;- $[x]") + "<param name=\"UseSchema\" "
                + "value=\"Custom schema\"/>", "Custom schema cannot be empty if chosen.");
        assertRefused(X, script("result &lt;- $[x]") + "<param name=\"LoadModel\" value=\"true\"/>"
                + "<param name=\"ScriptModel\" value=\"missing.RData\"/>", "The R data file missing.RData cannot be accessed");
    }
}

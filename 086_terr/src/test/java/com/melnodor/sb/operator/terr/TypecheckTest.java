/*
 * Loads Typecheck.sbapp with a schema and parameters filled into @SCHEMA@ and @PARAMS@, and
 * expects bad scripts, schemas and R data to stop the load with a given message. One test loads a
 * good application and runs a tuple through it. script gives the script as text, in which input
 * fields appear as $[field] and &lt; escapes < inside the XML attribute.
 */
package com.melnodor.sb.operator.terr;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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
        // $[y] names a field that the schema lacks.
        assertRefused(X, script("result &lt;- $[y] * 2"), "Mismatch in input schema and script variables.");
        // The bracket is never closed.
        assertRefused(X, script("result &lt;- $[x"), "Invalid variable definition in script.");
        // Static mode looks for a terrVars field, which X does not have.
        assertRefused(X, script("result &lt;- x") + "<param name=\"ProcessingMode\" value=\"Static\"/>",
                "TERR: No field named terrVars present");
    }

    @Test
    public void aFieldNameWithAnUnderscoreIsAScriptVariable() throws Exception {
        // The underscore in unit_price must still be read as one field name, so 1.5 comes back
        // doubled as 3.0.
        SBServerManager server = TestServer.start(TestServer.text("Typecheck.sbapp", "SCHEMA",
                "<field name=\"unit_price\" type=\"double\"/>", "PARAMS", script("result &lt;- $[unit_price] * 2")));
        try {
            Tuple in = server.getEnqueuer("In").getSchema().createTuple();
            in.setDouble("unit_price", 1.5);
            server.getEnqueuer("In").enqueue(in);
            Tuple out = server.getDequeuer("Out").dequeue(1, 30, TimeUnit.SECONDS).get(0);
            assertEquals(Arrays.asList(3.0), out.getTuple("terrResult").getTuple("double").getList("values"));
        } finally {
            server.shutdownServer();
        }
    }

    @Test
    public void instancesSchemasAndRDataAreChecked() throws Exception {
        assertRefused(X, script("result &lt;- $[x]") + "<param name=\"UseSchema\" "
                + "value=\"Custom schema\"/>", "Custom schema cannot be empty if chosen.");
        // LoadModel is on, but missing.RData does not exist.
        assertRefused(X, script("result &lt;- $[x]") + "<param name=\"LoadModel\" value=\"true\"/>"
                + "<param name=\"ScriptModel\" value=\"missing.RData\"/>", "The R data file missing.RData cannot be accessed");
    }
}

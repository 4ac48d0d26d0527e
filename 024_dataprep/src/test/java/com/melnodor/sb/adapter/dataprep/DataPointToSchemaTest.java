/*
 * Runs the Data Point To Schema checks against one embedded server started from DataPoint.sbapp,
 * which all tests of the class share. Each test enqueues a JSON tuple on an input stream and reads
 * the output stream that the matching box writes to. The typecheck test skips that server: it
 * builds a one-box application with app() and checks the text of the error that loading it gives.
 */
package com.melnodor.sb.adapter.dataprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data Point To Schema: name/value pairs set the fields of the output schema, names renamed by the name map.
 */
public class DataPointToSchemaTest {
    /**
     * Set once in start() and shared by every test; each test reads only the outputs of the
     * streams it sent to.
     */
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestApp.start(DataPointToSchemaTest.class, "DataPoint.sbapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        // start() may have thrown before the server was assigned, so shutdown is skipped when it
        // is null.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /**
     * Asks the dequeuer for the expected number of tuples. When none are expected, a 300 ms wait
     * is enough to show nothing came, so zero-count checks stay quick; otherwise it waits up to 3
     * s.
     */
    static List<Tuple> send(String stream, String json, String out, int expected) throws Exception {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
        return server.getDequeuer(out).dequeue(expected, expected == 0 ? 300 : 3000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void namedValueSetsItsFieldAndPassesTheInputThrough() throws Exception {
        Tuple out = send("Point", "{'name':'temp','value':'21.5'}", "PointOut", 1).get(0);
        assertEquals("21.5", out.getString("temp"));
        assertTrue(out.isNull("hum"));
        // passThrough holds the input tuple, so its name field reads back as sent.
        assertEquals("temp", out.getTuple("passThrough").getString("name"));

        // an empty name sets nothing and sends nothing; an empty string value leaves its field null
        assertEquals(0, send("Point", "{'name':'','value':'1'}", "PointOut", 0).size());
        assertTrue(send("Point", "{'name':'hum','value':''}", "PointOut", 1).get(0).isNull("hum"));
    }

    @Test
    public void listsOfNamesAndValuesFillOneTupleThroughTheNameMap() throws Exception {
        // The name map renames t to temp, and hum has no entry so it keeps its own name. Both
        // values land in a single output tuple: temp=5, hum=60.
        Tuple out = send("Points", "{'names':['t','hum'],'values':[5,60],'map':[{'name':'t','field':'temp'}]}",
                "PointsOut", 1).get(0);
        assertEquals(5, out.getInt("temp"));
        assertEquals(60, out.getInt("hum"));
    }

    @Test
    public void theNameMappingPropertyRenamesNamesToFields() throws Exception {
        // The Point stream has no name map field, so the box's nameMapping property must turn h
        // into hum; temp stays unset.
        Tuple out = send("Point", "{'name':'h','value':'70'}", "PointOut", 1).get(0);
        assertEquals("70", out.getString("hum"));
        assertTrue(out.isNull("temp"));
        // Row 0 maps r to rain, but the output schema built by app() has only temp, so typecheck
        // fails.
        assertContains("The name mapping field 'rain' does not exist in the output schema", TestApp.typecheckError(app(
                "<field name=\"name\" type=\"string\"/><field name=\"value\" type=\"int\"/>",
                "<param name=\"nameMapping.0.0\" value=\"r\"/><param name=\"nameMapping.0.1\" value=\"rain\"/>")));
    }

    @Test
    public void oneNameWithAListOfValuesGivesATuplePerValue() throws Exception {
        // The single name is paired with each of the three values in turn, so there are three
        // tuples; the last has temp=3.
        List<Tuple> out = send("Series", "{'name':'temp','value':[1,2,3]}", "SeriesOut", 3);
        assertEquals(3, out.size());
        assertEquals(3, out.get(2).getInt("temp"));
    }

    static String app(String inSchema, String params) {
        // inSchema is inserted raw as the In stream's schema, and params is inserted inside the
        // box. The output schema is an XML-escaped attribute holding the single int field temp.
        return "<modify version=\"1\"><add><stream name=\"In\"><schema>" + inSchema + "</schema></stream>"
                + "<output-stream name=\"Out\"/><box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/><param name=\"javaclass\" "
                + "value=\"com.melnodor.sb.adapter.dataprep.datapoint.DataPointToSchemaOperator\"/>"
                + "<param name=\"outputSchema\" value=\"&lt;schema&gt;&lt;field name=&quot;temp&quot; type=&quot;int&quot;/&gt;"
                + "&lt;/schema&gt;\"/>" + params + "</box></add></modify>";
    }

    @Test
    public void inputSchemasItCannotReadFailTypecheck() throws Exception {
        String name = "<field name=\"name\" type=\"string\"/>";
        // The input has only a name field, so the required value field is missing.
        assertContains("The input schema must contain a field named 'value'",
                TestApp.typecheckError(app(name, "")));
        assertContains("has an invalid data type", TestApp.typecheckError(app(name
                + "<field name=\"value\" type=\"tuple\"><schema><field name=\"x\" type=\"int\"/></schema></field>", "")));
        // A list of names needs a list of values; here value is a plain int.
        assertContains("then the input value field 'value' must also be a list", TestApp.typecheckError(app(
                "<field name=\"name\" type=\"list\"><element-type type=\"string\"/></field><field name=\"value\" type=\"int\"/>", "")));
        // The map field is a list of strings, which is not the type the name map field must have.
        assertContains("The name map input field must be of type", TestApp.typecheckError(app(name
                + "<field name=\"value\" type=\"int\"/><field name=\"map\" type=\"list\"><element-type type=\"string\"/></field>",
                "<param name=\"nameMapFieldName\" value=\"map\"/>")));
    }

    static void assertContains(String part, String message) {
        // The full message is the assertion text, so a failure shows what typecheck actually said.
        assertTrue(message, message.contains(part));
    }
}

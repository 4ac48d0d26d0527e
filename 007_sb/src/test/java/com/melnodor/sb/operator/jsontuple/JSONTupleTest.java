/*
 * Starts one embedded server for the whole class, loads JSONTuple.sbapp and starts its containers,
 * then checks the JSON converters by enqueuing onto input streams and dequeuing from output
 * streams. The tuple-to-JSON test builds a tuple with a nested tuple and compares three JSON
 * renderings. The JSON-to-tuple test sends good and malformed text and checks what reaches the
 * loose and strict outputs and their status streams. The typecheck test loads JSONTupleOne.sbapp
 * with bad parameters and matches the error text.
 */
package com.melnodor.sb.operator.jsontuple;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JSON converters in JSONTuple.sbapp: tuples to JSON with their options, JSON to tuples loosely and strictly
 * with failures on the status port; typecheck errors.
 */
public class JSONTupleTest {
    /**
     * A class rule, so the folder exists before startServer runs and lasts for every test; its
     * root is passed to each TestApps.load and loadFails call.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests share this one server, so each test reads only the outputs its own enqueues
        // produce.
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The app is loaded before startContainers, so its streams exist when the containers
        // start.
        TestApps.load(server, "JSONTuple.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesBecomeJSON() throws Exception {
        Enqueuer rows = server.getEnqueuer("Rows");
        // The nested schema is taken from the stream's own field, so the sub tuple built below
        // matches what Rows expects.
        Schema sub = rows.getSchema().getField("sub").getSchema();
        Tuple t = rows.getSchema().createTuple();
        t.setString("symbol", "IBM");
        // Midnight of 2024-03-01 in the JVM's default time zone; the JSON output shows only the
        // date, while JsonAll carries the raw milliseconds.
        Timestamp at = Timestamp.msecs(Timestamp.TIMESTAMP,
                new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01").getTime());
        t.setTimestamp("at", at);
        Tuple s = sub.createTuple();
        s.setInt("x", 7);
        t.setTuple("sub", s);
        rows.enqueue(t);
        Tuple json = server.getDequeuer("Json").dequeue(1).get(0);
        assertEquals("IBM", json.getString("symbol"));
        // Unset fields are left out here, and the nested tuple becomes a JSON object.
        assertEquals("{\"symbol\":\"IBM\",\"at\":\"2024-03-01\",\"sub\":{\"x\":7}}", json.getString("JSON"));
        // JsonAll writes every field in schema order as an array, unset ones as null: the null
        // after IBM is an unset second field of Rows, and [7,null] is sub with its second field
        // unset.
        assertEquals("[\"IBM\",null," + at.toMsecs() + ",[7,null]]",
                server.getDequeuer("JsonAll").dequeue(1).get(0).getString("text"));
        // JsonSub converts only the sub field.
        assertEquals("{\"x\":7}", server.getDequeuer("JsonSub").dequeue(1).get(0).getString("JSON"));
    }

    @Test
    public void jsonBecomesTuples() throws Exception {
        // Three rows, ids 1 to 3: a string price with an unknown key, a numeric price, and
        // malformed text.
        server.getEnqueuer("Texts").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "{\"symbol\":\"IBM\",\"price\":\"10.5\",\"extra\":1}", 1 },
                new Object[] { "{\"symbol\":\"X\",\"price\":2.5}", 2 }, new Object[] { "{not json", 3 });
        // The loose parser accepts both well-formed rows, so two are read; only the first is
        // checked, with its string price read as 10.5 and id 1 passed through.
        Tuple loose = server.getDequeuer("Parsed").dequeue(2).get(0);
        assertEquals("IBM 10.5 1", loose.getString("symbol") + " " + loose.getDouble("price") + " "
                + loose.getTuple("PassThroughFields").getInt("id"));
        assertThat(server.getDequeuer("ParseStatus").dequeue(1).get(0).getString("message"),
                containsString("Error converting JSON to Tuple"));
        // strictly, an unknown key and a string for a number fail
        Tuple strict = server.getDequeuer("StrictParsed").dequeue(1).get(0);
        assertEquals("X 2.5", strict.getString("symbol") + " " + strict.getDouble("price"));
        // Row 1 (unknown key, string price) and row 3 (malformed) both fail strictly, giving two
        // status tuples.
        assertEquals(2, server.getDequeuer("StrictStatus").dequeue(2).size());
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Arguments after the app name come in key, value pairs; outputFieldName n clashes with
        // the input field n.
        assertThat(TestApps.loadFails(server, "JSONTupleOne.sbapp", dir.getRoot(), "out", "CLASS", "Tuple2JSON",
                "PARAMS", "<param name=\"outputFieldName\" value=\"n\"/>"),
                containsString("The output field name already exists in the input schema"));
        assertThat(TestApps.loadFails(server, "JSONTupleOne.sbapp", dir.getRoot(), "sub", "CLASS", "Tuple2JSON",
                "PARAMS", "<param name=\"outputFieldName\" value=\"text\"/><param name=\"tupleField\" value=\"n\"/>"),
                containsString("does not exist in the input schema or is not of type tuple"));
        // The output schema is escaped XML inside an attribute value: one int field a.
        String schema = "<param name=\"outputSchema\" value=\"&lt;schema&gt;&lt;field name=&quot;a&quot; "
                + "type=&quot;int&quot;/&gt;&lt;/schema&gt;\"/>";
        // The pass-through field name a is already a field of the output schema.
        assertThat(TestApps.loadFails(server, "JSONTupleOne.sbapp", dir.getRoot(), "pass", "CLASS", "JSON2Tuple",
                "PARAMS", schema + "<param name=\"jsonFieldName\" value=\"JSON\"/>"
                        + "<param name=\"passThroughFieldsFieldName\" value=\"a\"/>"),
                containsString("the field name must not exists in the output schema"));
        // The JSON field n is not a string field.
        assertThat(TestApps.loadFails(server, "JSONTupleOne.sbapp", dir.getRoot(), "field", "CLASS", "JSON2Tuple",
                "PARAMS", schema + "<param name=\"jsonFieldName\" value=\"n\"/>"),
                containsString("must exist in the input schema as type String"));
    }
}

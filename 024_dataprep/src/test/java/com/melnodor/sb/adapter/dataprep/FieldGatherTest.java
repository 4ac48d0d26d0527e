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
 * Field Gather: partial sensor tuples gathered in the Any/All Selected Field, Aggregate Interval and
 * Expression output modes, with a missing-data rule.
 */
public class FieldGatherTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestApp.start(FieldGatherTest.class, "FieldGather.sbapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Sends the readings to the Field Gather that reads the stream. */
    static void send(String stream, String... readings) throws Exception {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, readings);
    }

    static List<Tuple> out(String stream, int expected) throws Exception {
        return server.getDequeuer(stream).dequeue(expected, expected == 0 ? 300 : 3000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void selectedFieldModesGatherTheLatestValues() throws Exception {
        String[] readings = { "{'temp':1,'hum':-5}", "{'temp':1,'hum':3}", "{'temp':2}", "{'temp':3,'hum':4}" };
        send("InAny", readings);
        send("InAll", readings);

        // any selected field (temp) changed: the negative humidity was replaced by 0.0
        List<Tuple> any = out("AnyOut", 3);
        assertEquals(3, any.size());
        assertEquals(1.0, any.get(0).getDouble("temp"), 0.0);
        assertEquals(0.0, any.get(0).getDouble("hum"), 0.0);
        // the unchanged temp held the second reading back; its humidity is kept for the next
        assertEquals(2.0, any.get(1).getDouble("temp"), 0.0);
        assertEquals(3.0, any.get(1).getDouble("hum"), 0.0);
        assertEquals(3.0, any.get(2).getDouble("temp"), 0.0);
        assertEquals(4.0, any.get(2).getDouble("hum"), 0.0);

        // all selected fields (temp, hum) must have changed since the last output
        // (humidity changed with the second reading, temp with the third)
        List<Tuple> all = out("AllOut", 3);
        assertEquals(3, all.size());
        assertEquals(-5.0, all.get(0).getDouble("hum"), 0.0);
        assertEquals(2.0, all.get(1).getDouble("temp"), 0.0);
        assertEquals(3.0, all.get(1).getDouble("hum"), 0.0);
        assertEquals(4.0, all.get(2).getDouble("hum"), 0.0);
    }

    @Test
    public void aggregateIntervalAndExpressionModes() throws Exception {
        String[] readings = { "{'temp':10,'hum':1}", "{'temp':30,'hum':1}" };
        send("InAgg", readings);
        send("InExpr", readings);
        // one window holds both readings; empty windows are suppressed (null average)
        List<Tuple> agg = out("AggOut", 1);
        assertEquals(1, agg.size());
        assertEquals(20.0, agg.get(0).getDouble("avgTemp"), 0.0);

        // the output expression temp > 10 lets only the second reading out
        List<Tuple> expr = out("ExprOut", 1);
        assertEquals(30.0, expr.get(0).getDouble("temp"), 0.0);
        assertEquals(0, out("ExprOut", 0).size());
    }

    static String app(String properties) {
        return "<modify version=\"1\"><add><stream name=\"In\"><schema><field name=\"temp\" type=\"double\"/></schema></stream>"
                + "<output-stream name=\"Out\"/><box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/><param name=\"javaclass\" "
                + "value=\"com.melnodor.sb.adapter.dataprep.fieldgather.FieldGatherOperator\"/>"
                + "<param name=\"fieldGatherProperties\" value='" + properties + "'/></box></add></modify>";
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        assertContains("Properties error", TestApp.typecheckError(app("{\"outputType\":\"SOMETIMES\"}")));
        assertContains("Hold interval must be greater than or equal to the interval",
                TestApp.typecheckError(app("{\"outputType\":\"INTERVAL\",\"interval\":5,\"holdInterval\":3}")));
        assertContains("Row 2 contains an output field name that is already in use", TestApp.typecheckError(app(
                "{\"outputType\":\"ANY_SELECTED_FIELD\",\"rows\":[{\"fieldName\":\"t\",\"expression\":\"temp\"},"
                        + "{\"fieldName\":\"t\",\"expression\":\"temp\"}]}")));
        assertContains("Row 1 error with expression", TestApp.typecheckError(app(
                "{\"outputType\":\"ANY_SELECTED_FIELD\",\"rows\":[{\"fieldName\":\"t\",\"expression\":\"nosuchfield + 1\"}]}")));
        assertContains("The missing data field name must have a value and must match a valid input field name",
                TestApp.typecheckError(app("{\"outputType\":\"ANY_SELECTED_FIELD\","
                        + "\"rows\":[{\"fieldName\":\"t\",\"expression\":\"temp\"}],\"missingData\":[{\"fieldName\":\"hum\"}]}")));
    }

    static void assertContains(String part, String message) {
        assertTrue(message, message.contains(part));
    }
}

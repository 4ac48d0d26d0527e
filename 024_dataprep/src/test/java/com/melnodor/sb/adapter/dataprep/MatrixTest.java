/*
 * Checks the Matrix operator against one embedded server started from Matrix.sbapp. Price rows are
 * enqueued on an input stream, and the matrix tuples are dequeued from its output. column() turns
 * a matrix's Data list into the values of one field, one per row in window order, so each check
 * can compare a whole window at once. The typecheck test builds a one-box application with app()
 * and matches the error text.
 */
package com.melnodor.sb.adapter.dataprep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Matrix: each input becomes a row of a window sent as the list field Data.
 */
public class MatrixTest {
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestApp.start(MatrixTest.class, "Matrix.sbapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    static List<Tuple> send(String stream, String out, String... quotes) throws Exception {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, quotes);
        // Expects one matrix tuple for each row sent.
        return server.getDequeuer(out).dequeue(quotes.length);
    }

    static List<Object> column(Tuple matrix, String field) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Object row : matrix.getList("Data")) {
            Tuple t = (Tuple) row;
            // A null field gives a null entry instead of a field value, so the list keeps one
            // position per row.
            values.add(t.isNull(field) ? null : t.getField(field));
        }
        return values;
    }

    @Test
    public void rowAddedSendsTheSortedWindowOfAtMostMaxRows() throws Exception {
        // With sorting by px and at most three rows, the windows are [5], [1,5], [1,3,5]. The
        // fourth row gives [1,3,4,5]; dropping the head 1 (b) leaves 3,4,5, which is c,d,a.
        List<Tuple> out = send("InSorted", "SortedOut", "{'sym':'a','px':5}", "{'sym':'b','px':1}", "{'sym':'c','px':3}",
                "{'sym':'d','px':4}");
        assertEquals(4, out.size());
        assertEquals(List.of(5.0), column(out.get(0), "px"));
        assertEquals(List.of(1.0, 3.0, 5.0), column(out.get(2), "px"));
        // a fourth row pushes out the head of the sorted window: the smallest price
        assertEquals(List.of("c", "d", "a"), column(out.get(3), "sym"));
    }

    @Test
    public void nullFieldsAreFilledWithTheDefaultOverTheWindow() throws Exception {
        List<Tuple> out = send("InFilled", "FilledOut", "{'sym':'a','px':2}", "{'sym':'b','px':4}", "{'sym':'c'}");
        assertEquals(3, out.size());
        // The third row has no px. It gets 3.0, the mean of 2 and 4 over the window.
        assertEquals(3.0, column(out.get(2), "px").get(2));
    }

    @Test
    public void intervalSendsTheWindowEachInterval() throws Exception {
        // In interval mode, windows come out on a timer, so how many arrive is not known in
        // advance.
        server.getEnqueuer("InInterval").enqueue(JSONSingleQuotesTupleMaker.MAKER, "{'sym':'x'}", "{'sym':'y'}");
        Dequeuer out = server.getDequeuer("IntervalOut");
        long end = System.currentTimeMillis() + 3000;
        List<Object> syms = List.of();
        // Polls in 500 ms steps for up to 3 s and keeps the latest window's syms. An early window
        // may hold only x; the loop stops once one holds both rows.
        while (syms.size() < 2 && System.currentTimeMillis() < end) {
            List<Tuple> got = out.dequeue(1, 500, TimeUnit.MILLISECONDS);
            if (!got.isEmpty()) {
                syms = column(got.get(0), "sym");
            }
        }
        assertEquals(List.of("x", "y"), syms);
    }

    /**
     * The JSON goes inside a single-quoted attribute, so its double quotes need no escaping.
     */
    static String app(String properties) {
        return "<modify version=\"1\"><add><stream name=\"In\"><schema><field name=\"px\" type=\"double\"/></schema></stream>"
                + "<output-stream name=\"Out\"/><box name=\"Op\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<output port=\"1\" stream=\"Out\"/><param name=\"javaclass\" "
                + "value=\"com.melnodor.sb.adapter.dataprep.matrix.MatrixOperator\"/>"
                + "<param name=\"matrixProperties\" value='" + properties + "'/></box></add></modify>";
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String row = "\"rows\":[{\"fieldName\":\"p\",\"expression\":\"px\",\"selected\":true}]";
        // Uses ANY_SELECTED_FIELD with maxNumberOfRows 1, which must be rejected because the
        // maximum has to exceed 1.
        assertContains("the max number of rows must be greater than 1", TestApp.typecheckError(app(
                "{\"outputType\":\"ANY_SELECTED_FIELD\",\"maxNumberOfRows\":1," + row + "}")));
        // The minimum of 6 rows is above the maximum of 5.
        assertContains("The minimum number of rows must be less than or equal to the maximum number of rows",
                TestApp.typecheckError(app("{\"minNumberOfRows\":6,\"maxNumberOfRows\":5," + row + "}")));
        assertContains("Row 1 expression is required",
                TestApp.typecheckError(app("{\"rows\":[{\"fieldName\":\"p\"}]}")));
        // The input schema built by app() has only px, so the sort field px2 cannot be found.
        assertContains("Unable to access sort field 'px2'", TestApp.typecheckError(app("{\"sortField\":\"px2\"," + row + "}")));
    }

    static void assertContains(String part, String message) {
        assertTrue(message, message.contains(part));
    }
}

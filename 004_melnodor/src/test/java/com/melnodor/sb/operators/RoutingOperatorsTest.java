package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The EventFlow operators that route, copy, number and unfold tuples (routing.sbapp): Filter with
 * an else port, Split, Union, Sequence (seqnum), Iterate and Delay.
 */
public class RoutingOperatorsTest extends AppTester {

    @Test
    public void tuplesAreFilteredSplitUnitedNumberedIteratedAndDelayed() throws Exception {
        load(resource("routing.sbapp"));
        List<String> out = tap("Out");
        List<String> each = tap("Each");
        List<String> delayed = tap("Delayed");
        app.start();
        long start = System.currentTimeMillis();
        enqueue("In", row(20, null), row(7, null), row(1, Arrays.asList(1, 2, 3)), row(2, Arrays.asList(5)));
        // a > 10 goes through both split outputs, a > 5 once; the rest is numbered (from 1) and
        // unfolded, elements > 1 only
        assertEquals(Arrays.asList("20,null", "20,null", "7,null"), out);
        assertEquals(Arrays.asList("1,2", "1,3", "2,5"), each);
        assertTrue(delayed.isEmpty() || System.currentTimeMillis() - start >= 300);
        assertEquals(Collections.singletonList("7,null"), await(delayed, 1));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void tuplesWithNoFieldsFlow() throws Exception {
        load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n"
            + "<stream name=\"In\"><schema><field name=\"a\" type=\"int\"/></schema></stream>\n"
            + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<target-list><item name=\"input\" selection=\"none\"/></target-list></box>\n"
            + "<output-stream name=\"Out\"/>\n</application>\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1), row(2));
        assertEquals(Arrays.asList("", ""), out);
    }
}

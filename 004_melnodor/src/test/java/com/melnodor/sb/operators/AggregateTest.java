/*
 * Each test loads a StreamSQL or EventFlow application through AppTester, taps Out, starts the
 * container, enqueues rows and compares the comma-separated text of each tuple emitted.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Aggregate operator: tuple, field and time windows, partitions and group by, from StreamSQL
 * and from EventFlow (aggregate.sbapp), with the aggregate functions over values and nulls.
 */
public class AggregateTest extends AppTester {

    @Test
    public void tupleWindowsArePartitionedAndGrouped() throws Exception {
        load("CREATE INPUT STREAM In (k string, v int, n int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT k, sum(v) AS s, count() AS c, count(n) AS cn, sum(n) AS sn, avg(v) AS a, min(v) AS mn, max(v) AS mx,"
            + " stdev(v) AS sd, median(v) AS md, aggregatelist(v) AS l"
            + " FROM In [SIZE 2 ADVANCE 2 TUPLES PARTITION BY k] GROUP BY k INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        // Windows of 2 tuples per key: a's first window closes on the third row with 1 and 3, and
        // b's closes on the fourth row with 10 and 20. The fifth row, a with 5, opens a window
        // that never fills, so it emits nothing.
        enqueue("In", row("a", 1, null), row("b", 10, 4), row("a", 3, null), row("b", 20, null), row("a", 5, null));
        // count(field) and sum skip nulls; a sum over nulls only is null
        assertEquals(Arrays.asList("a,4,2,0,null,2.0,1,3,1.4142135623730951,2.0,\"[1,3]\"",
                                   "b,30,2,1,4,15.0,10,20,7.0710678118654755,15.0,\"[10,20]\""), out);
    }

    @Test
    public void rankGivesTheRanksOfDoubleValuesWithTiesAveraged() throws Exception {
        load("CREATE INPUT STREAM In (v double);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT rank(v) AS r FROM In [SIZE 3 ADVANCE 3 TUPLES] INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(2.0), row(1.0), row(2.0));
        // The 1.0 ranks 1, and the two 2.0 values share ranks 2 and 3, so each gets 2.5. The ranks
        // are listed in ascending order of value.
        assertEquals(Collections.singletonList("\"[1.0,2.5,2.5]\""), out);
    }

    @Test
    public void uniqueWithCountCountsAKnownValueOnceTheStoredListIsFull() throws Exception {
        // numuniq 1 keeps at most 1 + 5 (the default state pool size) values
        load("CREATE INPUT STREAM In (v int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT unique_with_count(v, 1) AS u FROM In [SIZE 7 ADVANCE 7 TUPLES] INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1), row(2), row(3), row(4), row(5), row(6), row(1));
        // The window closes on the seventh row, the second 1, which is a value already stored, so
        // it is counted even though the store is full.
        assertEquals(Collections.singletonList("\"[1],[2]\""), out);
    }

    @Test
    public void fieldWindowsOfAnEventFlowAggregateCloseOnTheFieldValue() throws Exception {
        load(resource("aggregate.sbapp"));
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row("a", 0, 1), row("b", 1, 10), row("a", 5, 2), row("a", 10, 3), row("b", 12, 4));
        assertEquals(Arrays.asList("a,0,3", "b,1,10"), out);
    }

    @Test
    public void windowSizeMayBeAnExpressionOverASystemProperty() throws Exception {
        // The property is set before load so the SIZE expression can read it. It is cleared in
        // finally so no later test sees it.
        System.setProperty("aggregateTest.win", "3");
        try {
            load("CREATE INPUT STREAM In (v int);\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT count() AS c FROM In [SIZE int(systemproperty(\"aggregateTest.win\")) ADVANCE 1 TUPLES] INTO Out;\n");
            List<String> out = tap("Out");
            app.start();
            enqueue("In", row(1), row(2), row(3), row(4), row(5));
            // A window of 3 that advances by 1 closes on rows 3, 4 and 5, and each of those
            // windows counts 3 tuples.
            assertEquals(Arrays.asList("3", "3", "3"), out);
        } finally {
            System.clearProperty("aggregateTest.win");
        }
    }

    @Test
    public void timeWindowsCloseOnTheFirstTupleAfterTheirEnd() throws Exception {
        load("CREATE INPUT STREAM In (v int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT sum(v) AS s, count() AS c FROM In [SIZE 0.3 ADVANCE 0.3 TIME] INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1), row(2));
        // Waits 400 ms, longer than the 0.3 s window, so that row 5 arrives after the window ends.
        // Row 5 closes the window holding 1 and 2, giving sum 3 and count 2, and it falls into the
        // next window, which has not closed.
        Thread.sleep(400);
        enqueue("In", row(5));
        assertEquals(Collections.singletonList("3,2"), out);
    }
}

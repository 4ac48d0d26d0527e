/*
 * Each test loads a StreamSQL application, taps its output streams and enqueues rows to its inputs
 * in a set order. AppTester.enqueue drains the container, so the tapped lists can be checked right
 * after each batch of rows.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The operators that bring tuples of several streams together or reorder them: Join (windowed
 * and value join), Gather, Merge, Union of differing schemas, Pattern, BSort and Lock/Unlock.
 */
public class CombiningOperatorsTest extends AppTester {

    @Test
    public void joinsMatchTuplesInTheirWindows() throws Exception {
        load("CREATE INPUT STREAM A (x int);\nCREATE INPUT STREAM B (y int);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM V;\n"
            + "SELECT a.x, b.y FROM A [SIZE 2 ADVANCE 1 TUPLES] AS a, B [SIZE 3 ADVANCE 1 TUPLES] AS b WHERE a.x = b.y INTO Out;\n"
            + "VJOIN A.x, B.y FROM A, B WHERE y BETWEEN x - 1 AND x + 2 TIMEOUT 5 INTO V;\n");
        List<String> out = tap("Out");
        List<String> v = tap("V");
        app.start();
        enqueue("A", row(1), row(2), row(3));
        enqueue("B", row(1), row(3));
        // A's window keeps 2 and 3 only
        assertEquals(Arrays.asList("3,3"), out);
        // VJOIN pairs x and y when y is between x-1 and x+2. B's 1 matches x of 1 and 2, while 3
        // is out of range; B's 3 matches x of 1, 2 and 3. Each match comes out in A's order.
        assertEquals(Arrays.asList("1,1", "2,1", "1,3", "2,3", "3,3"), v);
    }

    @Test
    public void gatherMergeAndUnionCombineStreams() throws Exception {
        load("CREATE INPUT STREAM A (k int, x string);\nCREATE INPUT STREAM B (k int, y double);\n"
            + "CREATE OUTPUT STREAM G;\nCREATE OUTPUT STREAM M;\nCREATE OUTPUT STREAM U;\n"
            + "GATHER A.k AS k, A.x AS x, B.y AS y FROM A, B USING k INTO G;\n"
            + "MERGE (SELECT k FROM A), (SELECT k FROM B) USING k INTO M;\n"
            + "SELECT * FROM A UNION SELECT * FROM B INTO U;\n");
        List<String> g = tap("G");
        List<String> m = tap("M");
        List<String> u = tap("U");
        app.start();
        enqueue("A", row(1, "a1"), row(5, "a5"));
        enqueue("B", row(2, 0.5), row(1, 1.5), row(6, 2.5));
        // gather: one tuple per key once every input had it
        assertEquals(Arrays.asList("1,a1,1.5"), g);
        // merge: in k order up to the smallest last k of the inputs; a late tuple (B's 1 after
        // its 2) goes out at its input's mark
        assertEquals(Arrays.asList("1", "2", "1", "5"), m);
        // The union schema is k, x and y, and each input leaves the other input's field null.
        assertEquals(Arrays.asList("1,a1,null", "5,a5,null", "2,null,0.5", "1,null,1.5", "6,null,2.5"), u);
    }

    @Test
    public void patternsMatchOrderedTuples() throws Exception {
        load("CREATE INPUT STREAM A (k int);\nCREATE INPUT STREAM B (k int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a.k AS ak, b.k AS bk FROM PATTERN A AS a THEN B AS b WITHIN 10 time WHERE a.k = b.k INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("B", row(1));
        enqueue("A", row(1), row(2));
        enqueue("B", row(2), row(3), row(1));
        // B's first 1 has no earlier A, so it starts nothing. After A's 1 and 2, B's 2 completes
        // the pattern with A's 2. B's 3 finds no A with k 3, and B's 1 completes the pattern with
        // A's 1.
        assertEquals(Arrays.asList("2,2", "1,1"), out);
    }

    @Test
    public void nestedPatternsKeepConditionsOnEarlierAliases() throws Exception {
        load("CREATE INPUT STREAM A (k int);\nCREATE INPUT STREAM B (k int);\nCREATE INPUT STREAM C (k int);\n"
            + "CREATE INPUT STREAM D (k int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a.k AS ak, d.k AS dk FROM PATTERN A AS a THEN B AS b THEN C AS c THEN D AS d WITHIN 10 time "
            + "WHERE a.k = d.k INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("A", row(1), row(2));
        enqueue("B", row(0));
        enqueue("C", row(0));
        enqueue("D", row(2));
        // Both A tuples pass through B and C, since those steps have no condition. Only a.k of 2
        // equals D's 2, so the condition on the first alias must still hold at the last step.
        assertEquals(Arrays.asList("2,2"), out);
    }

    @Test
    public void bsortReordersTuples() throws Exception {
        load("CREATE INPUT STREAM In (x int);\nCREATE OUTPUT STREAM Out;\n"
            + "BSORT In ON x SIZE 3 TUPLES INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(5), row(3), row(4), row(1), row(9));
        // each tuple beyond the 3 buffered lets the smallest out
        assertEquals(Arrays.asList("1", "3"), out);
    }

    @Test
    public void aLockHoldsTuplesOfItsKeyUntilUnlocked() throws Exception {
        load("CREATE INPUT STREAM In (k int, v string);\nCREATE INPUT STREAM Done (k int);\n"
            + "CREATE OUTPUT STREAM L;\nCREATE OUTPUT STREAM U;\nCREATE LOCKSET ls (k int);\n"
            + "LOCK ls ON k FROM In INTO L;\nUNLOCK ls ON k FROM Done INTO U;\n");
        List<String> l = tap("L");
        List<String> u = tap("U");
        app.start();
        enqueue("In", row(1, "a"), row(1, "b"), row(2, "c"));
        // b waits for key 1, which a holds
        assertEquals(Arrays.asList("1,a", "2,c"), l);
        enqueue("Done", row(1));
        // the unlock hands key 1 to b
        assertEquals(Arrays.asList("1,a", "2,c", "1,b"), l);
        enqueue("Done", row(1));
        enqueue("In", row(1, "d"));
        // The second unlock frees key 1 after b, so d passes at once without waiting.
        assertEquals(Arrays.asList("1,a", "2,c", "1,b", "1,d"), l);
        // Each Done tuple passes through the unlock and reaches U, one per unlock.
        assertEquals(Arrays.asList("1", "1"), u);
    }

    @Test
    public void anUnlockWorksInASubquery() throws Exception {
        load("CREATE INPUT STREAM In (k int, v string);\nCREATE INPUT STREAM Done (k int);\n"
            + "CREATE OUTPUT STREAM L;\nCREATE OUTPUT STREAM U;\nCREATE LOCKSET ls (k int);\n"
            + "LOCK ls ON k FROM In INTO L;\nSELECT d.k AS k FROM (UNLOCK ls ON k FROM Done) AS d INTO U;\n");
        List<String> l = tap("L");
        List<String> u = tap("U");
        app.start();
        enqueue("In", row(1, "a"), row(1, "b"));
        enqueue("Done", row(1));
        // The Done tuple inside the FROM subquery still releases key 1, so b follows a.
        assertEquals(Arrays.asList("1,a", "1,b"), l);
        // The unlocked tuple reaches U through the outer select as d.k.
        assertEquals(Arrays.asList("1"), u);
    }
}

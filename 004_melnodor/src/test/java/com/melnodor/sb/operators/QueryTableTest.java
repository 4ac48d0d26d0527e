/*
 * Covers query tables and materialized windows in running applications. readsAndWrites runs one
 * StreamSQL script of writes and reads against a table, once with MEMORY and once with
 * TRANSACTIONAL_MEMORY storage, and the enqueue order is what the expected results depend on, each
 * read seeing the writes enqueued before it. Other tests read a transactional table through
 * TableDebugProxy, drive EventFlow query boxes from resource files, and query windows as if they
 * were tables.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.runtime.eventflowdebug.TableDebugProxy;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Query tables, in memory and transactional: insert, replace, update, delete and truncate
 * through the query planner's plans (primary key, secondary index, range, all rows, sorted and
 * limited), EventFlow query boxes, and the materialized window read as a table.
 */
public class QueryTableTest extends AppTester {

    private void readsAndWrites(String storage) throws Exception {
        // k is a hash primary key and v a btree secondary key, giving ByKey a key lookup and Top
        // an ordered scan on v.
        load("CREATE INPUT STREAM In (k int, v string, w int);\nCREATE INPUT STREAM U (k int, v string);\n"
            + "CREATE INPUT STREAM Q (k int);\nCREATE INPUT STREAM D (k int);\nCREATE INPUT STREAM T (k int);\n"
            + "CREATE " + storage + " TABLE t (k int PRIMARY KEY USING hash, v string, w int, SECONDARY KEY (v) USING btree);\n"
            + "REPLACE INTO t SELECT k, v, w FROM In;\n"
            + "UPDATE t USING U SET v = U.v WHERE t.k = U.k;\n"
            + "DELETE FROM t USING D WHERE t.k = D.k;\n"
            + "TRUNCATE t USING T;\n"
            + "CREATE OUTPUT STREAM ByKey;\nSELECT t.v AS v, t.w AS w FROM Q, t WHERE t.k = Q.k INTO ByKey;\n"
            + "CREATE OUTPUT STREAM Top;\nSELECT t.k AS k, t.v AS v FROM Q, t WHERE t.v >= 'b' ORDER BY v DESC LIMIT 2 INTO Top;\n");
        List<String> key = tap("ByKey");
        List<String> top = tap("Top");
        app.start();
        // The fifth tuple repeats key 1 and, through REPLACE, overwrites a,10 with e,11.
        enqueue("In", row(1, "a", 10), row(2, "b", 20), row(3, "c", 30), row(4, "d", 40), row(1, "e", 11));
        // First read: v >= 'b' matches b, c, d and e, and descending order with LIMIT 2 keeps e
        // (key 1) and d (key 4) for Top, while ByKey gets e,11.
        enqueue("Q", row(1));
        enqueue("U", row(2, "z"));
        enqueue("D", row(4));
        // After the update to z and the delete of key 4, v >= 'b' matches z, e and c, so Top gives
        // z then e and ByKey gives z,20.
        enqueue("Q", row(2));
        // The truncate empties t, so the following Q read finds nothing and neither output grows.
        enqueue("T", row(0));
        enqueue("Q", row(3));
        // replace kept the last row of key 1; update changed v only; delete dropped key 4
        assertEquals(Arrays.asList("e,11", "z,20"), key);
        assertEquals(Arrays.asList("1,e", "4,d", "2,z", "1,e"), top);
        // A size of zero confirms the truncate removed every row.
        assertEquals(0, app.getModule().getTableSize("t"));
        cm.removeContainer("default", null);
    }

    @Test
    public void memoryTables() throws Exception {
        readsAndWrites("MEMORY");
    }

    @Test
    public void transactionalMemoryTables() throws Exception {
        readsAndWrites("TRANSACTIONAL_MEMORY");
    }

    @Test
    public void transactionalTableRowsAreReadAPageAtATime() throws Exception {
        load("CREATE INPUT STREAM In (k int);\n"
            + "CREATE TRANSACTIONAL_MEMORY TABLE h (k int PRIMARY KEY USING hash);\n"
            + "CREATE TRANSACTIONAL_MEMORY TABLE b (k int PRIMARY KEY USING btree);\n"
            + "REPLACE INTO h SELECT k FROM In;\nREPLACE INTO b SELECT k FROM In;\n");
        app.start();
        enqueue("In", row(1), row(2), row(3), row(4), row(5));
        // The hash and the btree table, each holding five rows, both return two rows for the
        // arguments 1 and 2.
        assertEquals(2, new TableDebugProxy(app.getModule(), "h").getRangeOfRows(1, 2).length);
        assertEquals(2, new TableDebugProxy(app.getModule(), "b").getRangeOfRows(1, 2).length);
        cm.removeContainer("default", null);
    }

    @Test
    public void eventFlowQueryBoxesWriteReadAndDelete() throws Exception {
        load(resource("query.sbapp"));
        List<String> got = tap("Got");
        List<String> deleted = tap("Deleted");
        app.start();
        // Key 1 is written twice, so the table holds 1,c and 2,b before the reads.
        enqueue("Put", row(1, "a"), row(2, "b"), row(1, "c"));
        enqueue("Get", row(1));
        enqueue("Del", row(2));
        // This read of key 2 comes after its delete, so it finds no row.
        enqueue("Get", row(2));
        // the second write of key 1 updated its row; a read finding no row sends nulls
        assertEquals(Arrays.asList("1,c", "2,null"), got);
        assertEquals(Arrays.asList("2,b"), deleted);
    }

    @Test
    public void eventFlowQueryBoxesReadAKeyRange() throws Exception {
        load(resource("queryrange.sbapp"));
        List<String> atLeast = tap("AtLeast");
        List<String> above = tap("Above");
        app.start();
        enqueue("Put", row(1, 10), row(2, 20), row(3, 30));
        enqueue("Rng", row(20));
        // n >= 20, and 20 < n <= 30
        assertEquals(Arrays.asList("20", "30"), atLeast);
        assertEquals(Arrays.asList("30"), above);
    }

    @Test
    public void materializedWindowsAreQueriedLikeTables() throws Exception {
        load("CREATE INPUT STREAM In (k int, v string);\nCREATE INPUT STREAM Q (k int);\n"
            + "CREATE MATERIALIZED WINDOW mw AS In [SIZE 2 ADVANCE 1 TUPLES];\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT mw.v AS v FROM Q, mw WHERE mw.k > Q.k INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        // SIZE 2 ADVANCE 1 keeps the last two tuples, so after three inserts the window holds 2,b
        // and 3,c; both have k > 0, and 1,a has left.
        enqueue("In", row(1, "a"), row(2, "b"), row(3, "c"));
        enqueue("Q", row(0));
        assertEquals(Arrays.asList("b", "c"), out);
    }

    @Test
    public void eventFlowQueryBoxReadsAMaterializedWindow() throws Exception {
        // The window keeps three tuples; the query box reads all rows, and its target list drops
        // the input fields and keeps only current.k.
        load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n"
            + "<stream name=\"In\"><schema><field name=\"k\" type=\"int\"/></schema></stream>\n"
            + "<stream name=\"Q\"><schema><field name=\"x\" type=\"int\"/></schema></stream>\n"
            + "<window name=\"W\" type=\"materializedwindow\"><input port=\"1\" stream=\"In\"/>"
            + "<param name=\"type\" value=\"tuples\"/><param name=\"window-size\" value=\"3\"/></window>\n"
            + "<box name=\"R\" type=\"query\"><input port=\"1\" stream=\"Q\"/><output port=\"1\" stream=\"Out\"/>"
            + "<dataref id=\"querytable\" name=\"W\"/><param name=\"operation\" value=\"read\"/>"
            + "<param name=\"where\" value=\"all-rows\"/><target-list><item name=\"input\" selection=\"none\"/>"
            + "<item name=\"current\" selection=\"none\"><include field=\"k\">current.k</include></item></target-list></box>\n"
            + "<output-stream name=\"Out\"/>\n</application>\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1), row(2), row(3), row(4), row(5));
        enqueue("Q", row(0));
        // the window keeps the last 3 tuples
        assertEquals(Arrays.asList("3", "4", "5"), out);
    }
}

/*
 * Loads StreamSQL or EventFlow XML applications into the AppTester container, taps output streams
 * into lists of comma-joined field values, enqueues rows and compares what each tap collected.
 * Each test follows the same order: load, tap, start, enqueue, assert, with taps taken before
 * start. For parallel module output the tests wait for a count before asserting, and sort output
 * where instances can interleave.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operators.AppTester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * StreamSQL statements run in a container manager, for the statement kinds whose walker paths the
 * operator tests (com.melnodor.sb.operators) do not take: table inserts with duplicate keys and
 * RETURNING, indexes and table schemas; FOREACH, several WHERE ... INTO and stream chains; UPDATE
 * of a variable; parallel modules (an EventFlow module reference's instance count a constant); and the
 * pattern template of an EventFlow pattern operator.
 */
public class SSQLRunTest extends AppTester {

    @Test
    public void insertsUpdateDuplicateKeysAndReturnRows() throws Exception {
        // Trace: (1,a,10) inserts and returns 1,10; (2,b,20) returns 2,20; (1,b,5) hits key 1, so
        // ON DUPLICATE KEY sets n = 10 + 5 and returns 1,15, while v of key 1 stays a.
        load("CREATE INPUT STREAM In (k int, v string, n int);\nCREATE INPUT STREAM Q (v string);\n"
            + "CREATE TABLE SCHEMA ts (k int, v string, n int) PRIMARY KEY (k);\nCREATE MEMORY TABLE t ts;\n"
            + "CREATE INDEX byv ON t USING btree (v);\n"
            + "CREATE OUTPUT STREAM Ins;\nCREATE OUTPUT STREAM ByV;\n"
            + "INSERT INTO t SELECT k, v, n FROM In ON DUPLICATE KEY UPDATE n = t.n + In.n RETURNING In.k AS k, t.n AS n INTO Ins;\n"
            + "SELECT t.k AS k, t.v AS v, t.n AS n FROM Q, t WHERE t.v = Q.v INTO ByV;\n");
        List<String> ins = tap("Ins");
        List<String> byv = tap("ByV");
        app.start();
        enqueue("In", row(1, "a", 10), row(2, "b", 20), row(1, "b", 5));
        enqueue("Q", row("b"), row("a"));
        assertEquals(Arrays.asList("1,10", "2,20", "1,15"), ins);
        // the duplicate key updated n only; the index on v found each row
        assertEquals(Arrays.asList("2,b,20", "1,a,15"), byv);
    }

    @Test
    public void foreachSeveralWheresAndChainedSelects() throws Exception {
        // Trace: row (1,[1,2,3]) gives Items 1,2 and 1,3 because e > 1, and row (-2,[5]) gives
        // -2,5; Pos gets 1 and Neg gets -2; Chain computes k * 2 + 1, giving 3 and -3.
        load("CREATE INPUT STREAM In (k int, l list(int));\n"
            + "CREATE OUTPUT STREAM Items;\nCREATE OUTPUT STREAM Pos;\nCREATE OUTPUT STREAM Neg;\nCREATE OUTPUT STREAM Chain;\n"
            + "SELECT k, e AS x FROM In FOREACH l AS e WHERE e > 1 INTO Items;\n"
            + "SELECT k FROM In WHERE k > 0 INTO Pos WHERE k < 0 INTO Neg;\n"
            + "SELECT k * 2 AS d FROM In => SELECT d + 1 AS e INTO Chain;\n");
        List<String> items = tap("Items");
        List<String> pos = tap("Pos");
        List<String> neg = tap("Neg");
        List<String> chain = tap("Chain");
        app.start();
        enqueue("In", row(1, Arrays.asList(1, 2, 3)), row(-2, Arrays.asList(5)));
        assertEquals(Arrays.asList("1,2", "1,3", "-2,5"), items);
        assertEquals(Arrays.asList("1"), pos);
        assertEquals(Arrays.asList("-2"), neg);
        assertEquals(Arrays.asList("3", "-3"), chain);
    }

    @Test
    public void foreachWithASecondWhereFillsBothStreams() throws Exception {
        // Row 1 sends only element 2 to Items; row -2 sends both its elements to Items and,
        // because k < 0, also to Neg, so the second WHERE sees the iterated rows.
        load("CREATE INPUT STREAM In (k int, l list(int));\nCREATE OUTPUT STREAM Items;\nCREATE OUTPUT STREAM Neg;\n"
            + "SELECT k, e AS x FROM In FOREACH l AS e WHERE e > 1 INTO Items WHERE k < 0 INTO Neg;\n");
        List<String> items = tap("Items");
        List<String> neg = tap("Neg");
        app.start();
        enqueue("In", row(1, Arrays.asList(1, 2)), row(-2, Arrays.asList(5, 6)));
        assertEquals(Arrays.asList("1,2", "-2,5", "-2,6"), items);
        assertEquals(Arrays.asList("-2,5", "-2,6"), neg);
    }

    @Test
    public void aVariableIsUpdatedByAStatementOfItsOwn() throws Exception {
        // dv starts at 1, so the first In row gives 1 + 1 = 2; the U row sets dv to 10 * 2 = 20,
        // so the second In row gives 1 + 20 = 21, which makes the order of the three enqueues
        // matter.
        load("CREATE INPUT STREAM In (v int);\nCREATE INPUT STREAM U (a int);\nDECLARE dv int DEFAULT 1;\n"
            + "UPDATE dv FROM (SELECT a * 2 AS a FROM U);\nCREATE OUTPUT STREAM Out;\nSELECT v + dv AS x FROM In INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1));
        enqueue("U", row(10));
        enqueue("In", row(1));
        assertEquals(Arrays.asList("2", "21"), out);
    }

    @Test
    public void parallelModulesRunTheirInstances() throws Exception {
        load("CREATE INPUT STREAM Src (a int);\nCREATE OUTPUT STREAM R;\nCREATE OUTPUT STREAM D;\n"
            + "APPLY PARALLEL [p] MODULE 'com/melnodor/sb/operators/scale.ssql' (factor = 3) FROM In = Src INTO R = Out;\n"
            + "APPLY PARALLEL 2 BY a MODULE 'com/melnodor/sb/operators/scale.ssql' FROM In = Src INTO D = Out;\n");
        List<String> r = tap("R");
        List<String> d = tap("D");
        app.start();
        enqueue("Src", row(1), row(2), row(3));
        // The test waits for 3 entries on each tap before comparing, and sorts d because its two
        // instances may interleave.
        await(r, 3);
        await(d, 3);
        assertEquals(Arrays.asList("3", "6", "9"), r);
        List<String> sorted = new ArrayList<String>(d);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("2", "4", "6"), sorted);
    }

    @Test
    public void aConstantGivesTheNumberOfInstances() throws Exception {
        // The multiplicity number is the constant NI rather than a literal, so the instance count
        // 3 comes from resolving NI; with no factor param, input 1 comes out as 2.
        load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n"
            + "<constant name=\"NI\" expr=\"3\"/>\n"
            + "<stream name=\"Src\"><schema><field name=\"a\" type=\"int\"/></schema></stream>\n"
            + "<module-reference name=\"M\"><input name=\"In\" port=\"1\" stream=\"Src\"/><output name=\"Out\" port=\"1\" stream=\"R\"/>"
            + "<param name=\"file\" value=\"com/melnodor/sb/operators/scale.ssql\"/>"
            + "<multiplicity number=\"NI\" type=\"concrete\"/></module-reference>\n"
            + "<output-stream name=\"R\"/>\n</application>\n");
        List<String> r = tap("R");
        app.start();
        enqueue("Src", row(1));
        // each of the three instances takes the tuple
        assertEquals(Arrays.asList("2", "2", "2"), await(r, 3));
    }

    /**
     * Builds an EventFlow pattern box whose ports 1 and 2 carry A and B; template is concatenated
     * unescaped into an XML attribute, while the predicate a.k = b.k and the outputs ak and bk
     * stay fixed.
     */
    private static String patternApp(String template) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n"
            + "<stream name=\"A\"><schema><field name=\"k\" type=\"int\"/></schema></stream>\n"
            + "<stream name=\"B\"><schema><field name=\"k\" type=\"int\"/></schema></stream>\n"
            + "<box name=\"P\" type=\"pattern\"><input port=\"1\" stream=\"A\"/><input port=\"2\" stream=\"B\"/>"
            + "<output port=\"1\" stream=\"Out\"/>"
            + "<param name=\"template\" value=\"" + template + "\"/><param name=\"window-type\" value=\"time\"/>"
            + "<param name=\"window-size\" value=\"10\"/><param name=\"predicate\" value=\"a.k = b.k\"/>"
            + "<param name=\"output-name.0\" value=\"ak\"/><param name=\"output.0\" value=\"a.k\"/>"
            + "<param name=\"output-name.1\" value=\"bk\"/><param name=\"output.1\" value=\"b.k\"/></box>\n"
            + "<output-stream name=\"Out\"/>\n</application>\n";
    }

    @Test
    public void eventFlowPatternsParseTheirTemplate() throws Exception {
        load(patternApp("input1 AS a THEN input2 AS b"));
        List<String> out = tap("Out");
        app.start();
        // Trace: B 1 comes before any A, so it cannot complete A THEN B; A 1 and A 2 then wait,
        // and B 2 satisfies a.k = b.k only with A 2, giving the single result 2,2.
        enqueue("B", row(1));
        enqueue("A", row(1), row(2));
        enqueue("B", row(2));
        assertEquals(Arrays.asList("2,2"), out);
        // The default container is removed so that the second load can install a new one; that
        // template names input3 while the box has only two inputs, so loading fails.
        cm.removeContainer("default", null);
        try {
            load(patternApp("input1 AS a THEN input3 AS b"));
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Reference to undefined stream input3"));
        }
    }
}

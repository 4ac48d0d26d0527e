/*
 * Parses StreamSQL text into an App without running it and checks the operators, stream schemas,
 * windows, tables, parameters and module references it produces. parse wraps the text as test.ssql
 * and gives it a MemoryModuleResolver that serves one named module text, so APPLY MODULE can
 * resolve without files. types lists each operator's type string in the App's item order, and
 * fields lists a stream's field names. PassThrough is the operator class that the APPLY JAVA test
 * loads by name.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParameters;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SSQLApplicationTest {
    static App parse(String ssql) throws Exception {
        return parse(ssql, "none", "");
    }

    /** Parses ssql, which may apply the module moduleText under the name module. */
    static App parse(String ssql, String module, String moduleText) throws Exception {
        // Each call builds its own parse context, module resolver and TypecheckEnv.
        AppParseContext ctxt = new AppParseContext(new MemoryModuleResolver(module, moduleText), new TypecheckEnv());
        return SSQLApplication.parse(new RunnableText(ssql, "test.ssql"), ctxt, new ModuleParseContext(0), null);
    }

    static List<String> types(App app) {
        List<String> types = new ArrayList<String>();
        // The list follows the order in which items yields operators, and tests such as the
        // filter-and-map one compare against that order.
        for (Operator op : app.items(Operator.class))
            types.add(op.getType());
        return types;
    }

    static List<String> fields(App app, String stream) {
        return Arrays.asList(app.getStream(stream).getSchema().getFieldNames());
    }

    /** A Java operator for APPLY JAVA: passes its input through. */
    public static class PassThrough extends com.melnodor.sb.operator.Operator implements Parameterizable {
        public PassThrough() {
            // Declares one input port and one output port.
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            // The output schema is the input schema unchanged, so the stream fed by this operator
            // gets the same fields, such as a in applyJavaRunsAnOperatorClass.
            requireInputPortCount(1);
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int port, Tuple tuple) throws StreamBaseException {
            // Every tuple is forwarded on output port 0 as received.
            sendOutput(0, tuple);
        }
    }

    @Test
    public void selectIntoOutputStreamBecomesFilterAndMap() throws Exception {
        App app = parse("CREATE INPUT STREAM In (symbol string, price double, qty int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT symbol, price * qty AS total FROM In WHERE price > 10 INTO Out;\n");
        // Out was declared without a schema, so its fields come from the SELECT list: symbol plus
        // the computed total.
        assertEquals(Arrays.asList("symbol", "total"), Arrays.asList(app.getStream("Out").getSchema().getFieldNames()));
        assertTrue(app.getStream("In").isExplicitInputStream());
        // The WHERE clause becomes a filter operator and the projection a map, in that order.
        assertEquals(Arrays.asList("filter", "map"), types(app));
        assertTrue(app.getErrors().isEmpty());
    }

    @Test
    public void intoAnUndeclaredStreamIsAnError() throws Exception {
        try {
            // Naming an undeclared target stream makes parse throw SSQLException, with the
            // stream's name in the message.
            parse("CREATE INPUT STREAM In (a int);\nSELECT a FROM In INTO Nowhere;\n");
            fail();
        } catch (SSQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        }
    }

    @Test
    public void createParametersDefinesTheModuleParameters() throws Exception {
        // u has no DEFAULT but is still defined, and the names keep their declaration order.
        App app = parse("CREATE PARAMETERS (n DEFAULT 3, s DEFAULT 'x', u);\nCREATE INPUT STREAM In (a int);\n");
        ModuleParameters params = app.getParameterDefinitions();
        // mapUnwrap turns the located names into plain strings so they can be compared with a
        // plain list.
        assertEquals(Arrays.asList("n", "s", "u"), LocUtil.mapUnwrap(params.getParameterNames()));
        assertEquals("x", params.getParameter("s").getDefaultValue());
    }

    @Test
    public void createWindowReadsEveryClause() throws Exception {
        // w1 sets size, advance, partition, VALID ALWAYS and offset on a tuple window; w2 is a
        // predicate window with open, close and emit conditions, and each clause must be recorded.
        App app = parse("CREATE INPUT STREAM In (k int, x int);\n"
                + "CREATE WINDOW w1 (SIZE 10 ADVANCE 2 TUPLES PARTITION BY k VALID ALWAYS OFFSET 1);\n"
                + "CREATE WINDOW w2 (PREDICATE open ON x > 1 close ON x < 0 emit ON x = 5);\n");
        Window w1 = app.getWindow(LocatedString.wrap("w1"));
        assertEquals(WindowTypes.TUPLE, w1.getType().getValue());
        assertEquals("10", w1.getSize().toString());
        assertEquals("[k]", w1.getPartitionAttributes().toString());
        assertTrue(w1.isValidAlways());
        Window w2 = app.getWindow(LocatedString.wrap("w2"));
        assertEquals(WindowTypes.PREDICATE, w2.getType().getValue());
        assertNotNull(w2.getOpen());
        assertNotNull(w2.getClose());
        assertNotNull(w2.getEmitPredicate());
    }

    @Test
    public void joinOfTwoWindowedStreamsIsATupleJoin() throws Exception {
        App app = parse("CREATE INPUT STREAM A (x int);\nCREATE INPUT STREAM B (y int);\n"
                + "CREATE WINDOW two (SIZE 2 ADVANCE 1 TUPLES);\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT a.x, b.y FROM A [two] AS a, B [SIZE 3 ADVANCE 1 TUPLES] AS b WHERE a.x = b.y INTO Out;\n");
        // One input uses the named window and the other an inline one, and the pair becomes a
        // single join operator.
        assertEquals(Arrays.asList("join"), types(app));
        assertEquals(Arrays.asList("x", "y"), fields(app, "Out"));
    }

    @Test
    public void vjoinJoinsByValueRange() throws Exception {
        // VJOIN with a BETWEEN range of y around x, an extra condition on A.x and a TIMEOUT still
        // becomes a single join operator.
        App app = parse("CREATE INPUT STREAM A (x int);\nCREATE INPUT STREAM B (y int);\nCREATE OUTPUT STREAM Out;\n"
                + "VJOIN A.x, B.y FROM A, B WHERE y BETWEEN x - 1 AND x + 2 AND A.x > 0 TIMEOUT 5 INTO Out;\n");
        assertEquals(Arrays.asList("join"), types(app));
        assertEquals(Arrays.asList("x", "y"), fields(app, "Out"));
    }

    @Test
    public void gatherJoinsTuplesByKey() throws Exception {
        // USING k matches A and B tuples on their common field k, producing one gather operator
        // whose output keeps the listed aliases in order.
        App app = parse("CREATE INPUT STREAM A (k int, x int);\nCREATE INPUT STREAM B (k int, y int);\n"
                + "CREATE OUTPUT STREAM Out;\nGATHER A.k AS k, A.x AS x, B.y AS y FROM A, B USING k INTO Out;\n");
        assertEquals(Arrays.asList("gather"), types(app));
        assertEquals(Arrays.asList("k", "x", "y"), fields(app, "Out"));
    }

    @Test
    public void foreachIteratesOverAList() throws Exception {
        // FOREACH together with its WHERE becomes one iterate operator; e is the alias of each
        // list element.
        App app = parse("CREATE INPUT STREAM In (k int, l list(int));\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT k, e AS v FROM In FOREACH l AS e WHERE e > 1 INTO Out;\n");
        assertEquals(Arrays.asList("iterate"), types(app));
        assertEquals(Arrays.asList("k", "v"), fields(app, "Out"));
    }

    @Test
    public void patternSelectMatchesAcrossStreams() throws Exception {
        // Only the output field names and the absence of recorded errors are checked for the
        // PATTERN ... THEN ... WITHIN statement.
        App app = parse("CREATE INPUT STREAM A (k int);\nCREATE INPUT STREAM B (k int);\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT a.k AS ak, b.k AS bk FROM PATTERN A AS a THEN B AS b WITHIN 10 time WHERE a.k = b.k INTO Out;\n");
        assertEquals(Arrays.asList("ak", "bk"), fields(app, "Out"));
        assertTrue(app.getErrors().isEmpty());
    }

    @Test
    public void tablesWithKeysDirectionsAndOrder() throws Exception {
        // t has a hash primary key and a secondary key on v; the SELECT joins In with t and sorts
        // and limits, and the DELETE with ORDER BY and LIMIT must parse as well.
        App app = parse("CREATE INPUT STREAM In (k int, v string);\n"
                + "CREATE OUTPUT TABLE t (k int PRIMARY KEY USING hash, v string, SECONDARY KEY (v));\n"
                + "CREATE TABLE u;\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT t.v AS v FROM In, t WHERE t.k = In.k ORDER BY v DESC LIMIT 2 INTO Out;\n"
                + "DELETE FROM t USING In WHERE t.k = In.k ORDER BY v LIMIT 1;\n");
        AppQueryTable t = app.getTable("t");
        assertEquals(IndexType.HASH, t.getKeyType());
        // The SECONDARY KEY on v produces a btree index over that single field.
        assertNotNull(t.getIndex(IndexType.BTREE, Arrays.asList(t.getSchema().getField("v"))));
        assertNotNull(app.getTable("u"));
        assertEquals(Arrays.asList("v"), fields(app, "Out"));
    }

    @Test
    public void tableParsesWithoutAConfigurationFile() throws Exception {
        // This path builds the App through App.create with the three-argument AppParseContext,
        // passing null as its third argument, instead of the parse helper.
        AppParseContext ctxt = new AppParseContext(new MemoryModuleResolver("none", ""), new TypecheckEnv(), null);
        App app = App.create("CREATE INPUT STREAM In (k int, v string);\n"
                + "CREATE TABLE t (k int PRIMARY KEY USING hash, v string);\n"
                + "REPLACE INTO t SELECT k, v FROM In;\n", "test.ssql", ctxt, new ModuleParseContext(0), null);
        assertNotNull(app.getTable("t"));
        assertTrue(app.getErrors().isEmpty());
    }

    @Test
    public void materializedWindowIsATableOverAWindow() throws Exception {
        App app = parse("CREATE INPUT STREAM In (k int, v string);\n"
                + "CREATE OUTPUT MATERIALIZED WINDOW mw AS In [SIZE 3 ADVANCE 1 TUPLES];\n");
        // The materialized window is stored as data of type AppMaterializedWindow.
        assertTrue(app.getData("mw") instanceof AppMaterializedWindow);
    }

    @Test
    public void applyParallelModuleBindsItsStreams() throws Exception {
        // The resolver serves /m.ssql; p1 names the reference and 2 is the instance count.
        App app = parse("CREATE INPUT STREAM S (a int);\nCREATE OUTPUT STREAM O;\n"
                + "APPLY PARALLEL [p1] 2 MODULE 'm.ssql' FROM i1 = S INTO O = o1;\n",
                "/m.ssql", "CREATE INPUT STREAM i1 (a int);\nCREATE OUTPUT STREAM o1;\nSELECT a FROM i1 INTO o1;\n");
        ModuleReference ref = app.getModuleReference("p1");
        assertTrue(ref.isParallel());
        // The statement binds one input and one output stream, and the port descriptor map must
        // hold 2 entries.
        assertEquals(2, ref.getPortDescriptorMap().size());
    }

    @Test
    public void applyJavaRunsAnOperatorClass() throws Exception {
        // Class.getName gives the binary name of the nested class, with $ between outer and inner
        // names, which is the form the statement passes.
        App app = parse("CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
                + "APPLY JAVA '" + PassThrough.class.getName() + "' FROM In INTO Out;\n");
        assertEquals(Arrays.asList("java"), types(app));
        assertEquals(Arrays.asList("a"), fields(app, "Out"));
    }

    @Test
    public void functionTypesTakeThinArrowsAndConsumersFatOnes() throws Exception {
        // f is a field of function type written with ->, while => feeds the first SELECT's output
        // into the second, so Out keeps only w.
        App app = parse("CREATE INPUT STREAM In (x int, f (y int) -> int);\nCREATE OUTPUT STREAM Out;\n"
                + "SELECT f(x) AS z FROM In => SELECT z + 1 AS w INTO Out;\n");
        assertEquals(Arrays.asList("w"), fields(app, "Out"));
    }

    @Test
    public void aStreamByItselfIsCopiedWhole() throws Exception {
        // A bare stream name INTO a stream copies every field through a single map operator.
        App app = parse("CREATE INPUT STREAM In (a int, b string);\nCREATE OUTPUT STREAM Out;\nIn INTO Out;\n");
        assertEquals(Arrays.asList("map"), types(app));
        assertEquals(Arrays.asList("a", "b"), fields(app, "Out"));
    }
}

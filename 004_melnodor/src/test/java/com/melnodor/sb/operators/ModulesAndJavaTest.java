package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Applications using other code: modules (scale.ssql) applied with and without parameters, a
 * hygienic EventFlow module and a StreamSQL module with a capture field (capture.sbapp,
 * capture.ssql), and Java from the class path:
 * an operator (reporting errors, sending from its own thread), a user aggregate and a function
 * through calljava.
 */
public class ModulesAndJavaTest extends AppTester {

    @Test
    public void modulesRunWithTheirParameters() throws Exception {
        load("CREATE INPUT STREAM Src (a int);\nCREATE OUTPUT STREAM R1;\nCREATE OUTPUT STREAM R2;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/scale.ssql' (factor = 10) FROM In = Src INTO R1 = Out;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/scale.ssql' FROM In = Src INTO R2 = Out;\n");
        List<String> r1 = tap("R1");
        List<String> r2 = tap("R2");
        app.start();
        enqueue("Src", row(1), row(2));
        assertEquals(Arrays.asList("10", "20"), r1);
        assertEquals(Arrays.asList("2", "4"), r2);
    }

    @Test
    public void captureFieldsCarryTheFieldsAModuleDoesNotName() throws Exception {
        load("CREATE INPUT STREAM Src (x string, a int, y double);\nCREATE OUTPUT STREAM R;\nCREATE OUTPUT STREAM S;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/capture.sbapp' FROM In = Src INTO R = Out;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/capture.ssql' FROM In = Src INTO S = Out;\n");
        List<String> r = tap("R");
        List<String> s = tap("S");
        app.start();
        enqueue("Src", row("p", 1, 0.5), row("q", 2, null));
        // each module doubles a; x and y pass through it in its capture field (the EventFlow
        // module's input takes the outer schema, the StreamSQL one captures them)
        assertEquals(Arrays.asList("p,2,0.5", "q,4,null"), r);
        assertEquals(Arrays.asList("2,p,0.5", "4,q,null"), s);
    }

    @Test
    public void javaOperatorsAggregatesAndFunctionsRun() throws Exception {
        load("CREATE INPUT STREAM In (k string, v int);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM J;\n"
            + "CREATE OUTPUT STREAM Err;\n"
            + "SELECT lastval(k) AS k, calljava('" + SumSquares.class.getName() + "', v) AS q,"
            + " calljava('" + SumSquares.class.getName() + "', 'twice', lastval(k)) AS kk FROM In [SIZE 2 ADVANCE 2 TUPLES] INTO Out;\n"
            + "APPLY JAVA '" + BusyOperator.class.getName() + "' FROM In INTO J ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> j = tap("J");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row("a", 1), row("b", 2), row("c", 3));
        assertEquals(Arrays.asList("b,5,bb"), out);
        // the operator's own thread sends while the module passes the input through it
        await(j, 3 + BusyOperator.SENT);
        List<String> passed = new ArrayList<>(j);
        passed.removeIf(t -> t.startsWith("thread,"));
        assertEquals(Arrays.asList("a,1", "b,2", "c,3"), passed);
        assertEquals(3 + BusyOperator.SENT, j.size());
        // the operator's error while the container started went to its error stream
        assertEquals(1, err.size());
        assertTrue(err.get(0), err.get(0).startsWith("Adapter Exception: resumed with a problem,"));
        // the operator sends from its shutdown(), after the container's streams are gone
        cm.removeContainer("default", null);
        assertEquals(3 + BusyOperator.SENT, j.size());
    }
}

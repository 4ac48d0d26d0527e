/*
 * Checks where failures inside running applications are delivered: each test loads StreamSQL text,
 * taps the streams of interest into string lists, starts the application, enqueues tuples and
 * compares the tapped tuples as comma-separated text. The cases are a statement's ERROR INTO
 * stream, a module reference's ERROR INTO, a module's own error output, and the system container's
 * error stream. ThrowingOperator fails on every tuple, so its error count must equal its input
 * count.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Where the errors of operators go: a statement's error stream, the error stream a module
 * reference names (divide.ssql), a module's own error input stream (catch.ssql), and the
 * system's error stream for a Java operator with no error port.
 */
public class ErrorStreamsTest extends AppTester {

    @Test
    public void evaluationErrorsGoToTheErrorStream() throws Exception {
        // Division here yields a double: 10 / 4 gives 2.5 and 10 / 5 gives 2.0, while 10 / 0 fails
        // and that tuple goes to Err instead of Out, leaving Out with two values.
        load("CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Err;\n"
            + "SELECT 10 / a AS r FROM In INTO Out ERROR INTO Err;\n");
        List<String> out = tap("Out");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row(4), row(0), row(5));
        assertEquals(Arrays.asList("2.5", "2.0"), out);
        assertEquals(1, err.size());
        // The later fields are indexed from the end of the split, so the checks still hold if the
        // message or the fields before them contain commas.
        String[] e = err.get(0).split(",");
        assertEquals("Division by zero", e[0]);
        assertEquals("eval-error", e[e.length - 3]);
        assertEquals("continue", e[e.length - 2]);
    }

    @Test
    public void anOperatorsReportedErrorsGoToSystemErrorAndItGoesOn() throws Exception {
        load("CREATE INPUT STREAM In (k string, v int);\nCREATE OUTPUT STREAM J;\n"
            + "APPLY JAVA '" + BusyOperator.class.getName() + "' FROM In INTO J;\n");
        List<String> j = tap("J");
        // With no ERROR INTO clause the errors land on the stream named error of the system
        // container's module, which is tapped here.
        List<String> err = tap(cm.getSystemContainer().getModule(), "error");
        app.start();
        enqueue("In", row("bad", 1), row("bad", 2));
        // J also receives BusyOperator.SENT tuples beginning with "thread,"; await waits for all 2
        // + SENT tuples before those are filtered out and the passed input is compared.
        await(j, 2 + BusyOperator.SENT);
        j.removeIf(t -> t.startsWith("thread,"));
        assertEquals(Arrays.asList("bad,1", "bad,2"), j);
        // the operator has no error port: its error when resumed, then one per bad tuple, once each
        assertEquals(3, await(err, 3).size());
        // The third error is the last of the expected 1 + 2, so it belongs to the second bad
        // tuple.
        assertTrue(err.get(2), err.get(2).startsWith("Adapter Exception: bad input,"));
    }

    /** A Java operator whose processTuple throws an unchecked exception for every tuple. */
    public static class ThrowingOperator extends com.melnodor.sb.operator.Operator
        implements com.melnodor.sb.operator.Parameterizable {
        private static final long serialVersionUID = 1L;

        public ThrowingOperator() {
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws com.melnodor.sb.operator.TypecheckException {
            // Refuses any wiring other than one input, and gives the output the input's schema
            // unchanged.
            requireInputPortCount(1);
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int port, com.melnodor.sb.Tuple t) {
            // Throwing for each tuple means three enqueued tuples must produce three error tuples
            // on Err.
            throw new IllegalStateException("cannot process " + t);
        }
    }

    @Test
    public void everyExceptionOfAJavaOperatorIsReported() throws Exception {
        load("CREATE INPUT STREAM In (v int);\nCREATE OUTPUT STREAM J;\nCREATE OUTPUT STREAM Err;\n"
            + "APPLY JAVA '" + ThrowingOperator.class.getName() + "' FROM In INTO J ERROR INTO Err;\n");
        List<String> err = tap("Err");
        app.start();
        enqueue("In", row(1), row(2), row(3));
        assertEquals(3, await(err, 3).size());
    }

    @Test
    public void moduleErrorsGoToTheReferencesErrorStreamOrTheModulesErrorInput() throws Exception {
        // Both modules read the same Src stream; divide.ssql reports its failures through the
        // reference's ERROR INTO Err, while catch.ssql exposes its own Caught output, mapped to C.
        load("CREATE INPUT STREAM Src (a int);\nCREATE OUTPUT STREAM R;\nCREATE OUTPUT STREAM Err;\n"
            + "CREATE OUTPUT STREAM R2;\nCREATE OUTPUT STREAM C;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/divide.ssql' FROM In = Src INTO R = Out ERROR INTO Err;\n"
            + "APPLY MODULE 'com/melnodor/sb/operators/catch.ssql' FROM In = Src INTO R2 = Out, C = Caught;\n");
        List<String> r = tap("R");
        List<String> err = tap("Err");
        List<String> c = tap("C");
        app.start();
        // Src 2 gives 5.0 on R; Src 0 fails inside divide.ssql, producing one Division by zero
        // tuple on Err and one tuple on C.
        enqueue("Src", row(2), row(0));
        assertEquals(Collections.singletonList("5.0"), r);
        assertEquals(1, err.size());
        assertEquals("Division by zero", err.get(0).split(",")[0]);
        // the operator of the module that failed
        assertEquals(1, c.size());
        // Only the _map suffix is checked, so the assertion does not depend on the rest of the
        // operator's name.
        assertEquals(true, c.get(0).endsWith("_map"));
    }
}

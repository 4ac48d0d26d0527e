/*
 * export parses an application, choosing XML or StreamSQL by App.isXML, and asks each operator's
 * typecheck info to print itself into an SQLRep, failing on any warning. run loads an application
 * into the AppTester container, taps Out, feeds rows to In, and then removes the container,
 * returning what Out received. The test compares run on each original application with run on
 * stream declarations plus the exported text. It does this for a filter-map sbapp, a StreamSQL map
 * and an aggregate sbapp.
 */
package com.melnodor.sb.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operators.AppTester;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;

import java.util.List;

import org.junit.Test;

/**
 * The operators of applications written as StreamSQL (printStreamSQL): with its streams declared,
 * the text runs and gives what the application gives.
 */
public class SQLRepTest extends AppTester {

    private String export(String text) throws Exception {
        // The file name's extension tells App.create which syntax the text is in.
        App app = App.create(text, App.isXML(text) ? "app.sbapp" : "app.ssql", new AppParseContext(new MemoryModuleResolver("none", ""), new TypecheckEnv()),
            new ModuleParseContext(0), null);
        SQLRep rep = new SQLRep();
        for (Operator op : app.items(Operator.class)) {
            op.getTypecheckInfo().printStreamSQL(rep, op);
        }
        // Any warning fails the test, and the warnings' text becomes the failure message.
        assertEquals(rep.getAllWarnings(), 0, rep.getWarningCount());
        return rep.toString();
    }

    private List<String> run(String text, Object[]... rows) throws Exception {
        load(text);
        List<String> out = tap("Out");
        app.start();
        enqueue("In", rows);
        // Removing the container frees the name default, so the next run call can load under it
        // again.
        cm.removeContainer("default", null);
        return out;
    }

    @Test
    public void operatorsAreWrittenAsStreamSQLThatRunsTheSame() throws Exception {
        String filterMap = resource("/com/melnodor/sb/sbd/filter-map.sbapp");
        String ssql = export(filterMap);
        // The filter's output is the intermediate stream out:Filter_1, which is why the rerun
        // below declares it before the exported text.
        assertTrue(ssql, ssql.startsWith("SELECT * FROM In WHERE (price > 10) INTO out:Filter_1;\n"));
        Object[][] trades = { row("IBM", 5.0, 3), row("IBM", 20.0, 3), row("MSFT", 12.5, 2) };
        List<String> expected = run(filterMap, trades);
        // Only the rows priced above 10 pass, so two are expected: IBM at 20.0 and MSFT at 12.5.
        assertEquals(2, expected.size());
        // The exported text has no stream declarations, so In, out:Filter_1 and Out are declared
        // ahead of it.
        assertEquals(expected, run("CREATE INPUT STREAM In (symbol string, price double, qty int);\n"
            + "CREATE STREAM out:Filter_1;\nCREATE OUTPUT STREAM Out;\n" + ssql, trades));

        String declared = "CREATE INPUT STREAM In (symbol string, price double, qty int);\nCREATE OUTPUT STREAM Out;\n";
        String map = declared + "SELECT symbol, price * qty AS total FROM In INTO Out;\n";
        // This is a StreamSQL source exported back to StreamSQL; both must give the same output
        // for the same trades.
        assertEquals(run(map, trades), run(declared + export(map), trades));

        String aggregate = resource("/com/melnodor/sb/operators/aggregate.sbapp");
        ssql = export(aggregate);
        // The aggregate's window is exported as a named window d before the statements that use
        // it.
        assertTrue(ssql, ssql.startsWith("CREATE WINDOW d(SIZE 10 ADVANCE 10 ON t);\n"));
        // The t values run from 0 to 12, so the rows reach past the window size of 10 given in the
        // export.
        Object[][] rows = { row("a", 0, 1), row("b", 1, 10), row("a", 5, 2), row("a", 10, 3), row("b", 12, 4) };
        expected = run(aggregate, rows);
        // An empty output would make the equality below prove nothing, so the original must
        // produce rows.
        assertFalse(expected.isEmpty());
        assertEquals(expected, run("CREATE INPUT STREAM In (k string, t int, v int);\nCREATE OUTPUT STREAM Out;\n" + ssql, rows));
    }
}

/*
 * Checks module-level schemas, constants and dynamic variables in both EventFlow and StreamSQL.
 * Each test sends an In tuple, updates the variable through stream Upd, then sends another In
 * tuple, so the two output rows show the value before and after the update. A last test loads two
 * apps in turn whose constant names and values run together into the same text.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Module-level items expressions use: named schemas, constants and dynamic variables set from a
 * stream, in EventFlow (variables.sbapp) and StreamSQL.
 */
public class VariablesAndConstantsTest extends AppTester {

    @Test
    public void eventFlowSchemasConstantsAndDynamicVariables() throws Exception {
        load(resource("variables.sbapp"));
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row("a", 1));
        enqueue("Upd", row(1000));
        enqueue("In", row("b", 2));
        assertEquals(Arrays.asList("a,1,102", "b,2,1102"), out);
    }

    @Test
    public void streamSqlSchemasConstantsAndDynamicVariables() throws Exception {
        load("CREATE SCHEMA S (k string, v int);\nCREATE CONSTANT K 100;\nCREATE INPUT STREAM In S;\n"
            + "CREATE INPUT STREAM Upd (a int);\nDECLARE dv int DEFAULT 1 UPDATE FROM (SELECT a FROM Upd);\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT k, v + K + dv AS x FROM In INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        // Here x = v + K + dv: first 1 + 100 + 1 = 102 with dv at its default, then after Upd sets
        // dv to 1000, 2 + 100 + 1000 = 1102.
        enqueue("In", row("a", 1));
        enqueue("Upd", row(1000));
        enqueue("In", row("b", 2));
        assertEquals(Arrays.asList("a,102", "b,1102"), out);
    }

    @Test
    public void constantsWhoseNamesAndValuesJoinToTheSameTextKeepTheirValues() throws Exception {
        // Name kq1 with value 2 and name kq with value 12 both read kq12 when run together. The
        // expected sums are 1 + 2 = 3 and 1 + 12 = 13.
        String[][] apps = { { "kq1", "2", "3" }, { "kq", "12", "13" } };
        for (String[] a : apps) {
            load("CREATE CONSTANT " + a[0] + " " + a[1] + ";\nCREATE INPUT STREAM In (v int);\n"
                + "CREATE OUTPUT STREAM Out;\nSELECT v + " + a[0] + " AS x FROM In INTO Out;\n");
            List<String> out = tap("Out");
            app.start();
            enqueue("In", row(1));
            assertEquals(Arrays.asList(a[2]), out);
            // Removes the default container, so the next iteration loads its application afresh.
            cm.removeContainer("default", null);
        }
    }
}

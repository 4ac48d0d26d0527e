/*
 * Starts a separate in-JVM server per test from an application file, or a module search path, in a
 * per-test temporary folder, connects a StreamBaseClient to its port and enqueues and dequeues
 * tuples. dequeue gathers tuples as stream:tuple strings until it has a requested count. Each
 * client is closed by try-with-resources before server.shutdown, which asserts exit code 0, and
 * results from several streams are sorted so the comparison does not depend on arrival order.
 */
package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.ServerRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server runs a StreamSQL application: a select with a where clause, and an aggregate over a
 * partitioned tuple window; a client enqueues to its input stream and dequeues from its outputs.
 * A module in a file beside the application is found by its plain name.
 */
public class SSQLServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void selectWithWhereAndWindowedAggregateRunInTheServer() throws Exception {
        File app = tmp.newFile("app.ssql");
        Files.write(app.toPath(), ("CREATE INPUT STREAM In (symbol string, price double, qty int);\n"
            + "CREATE OUTPUT STREAM Big;\nCREATE OUTPUT STREAM Volume;\n"
            + "SELECT symbol, price * qty AS total FROM In WHERE price > 10 INTO Big;\n"
            + "SELECT symbol, sum(qty) AS qty, max(price) AS top FROM In [SIZE 2 ADVANCE 2 TUPLES PARTITION BY symbol]"
            + " GROUP BY symbol INTO Volume;\n").getBytes(StandardCharsets.UTF_8));
        ServerRunner server = new ServerRunner(SBDConf.EMPTY_CONF, app.getPath(), tmp.newFolder().getPath());
        String uri = "sb://localhost:" + server.startAndWait();
        List<String> got;
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            client.subscribe("Big");
            client.subscribe("Volume");
            Schema in = client.getStreamProperties("In").getSchema();
            // Trace: Big drops IBM at price 5, gives MSFT 20 * 1 = 20.0 and IBM 20 * 3 = 60.0;
            // Volume's window of 2 per symbol gives IBM qty 3 + 3 = 6 with top 20.0 and MSFT 1 + 4
            // = 5 with top 20.0.
            for (Object[] row : new Object[][] { { "IBM", 5.0, 3 }, { "MSFT", 20.0, 1 }, { "IBM", 20.0, 3 }, { "MSFT", 1.0, 4 } }) {
                Tuple t = in.createTuple();
                for (int i = 0; i < row.length; i++) {
                    // Fields are set by position, so each row must follow the In schema order
                    // symbol, price, qty.
                    t.setField(i, row[i]);
                }
                client.enqueue("In", t);
            }
            // Four tuples are expected: two on Big and one per symbol's closed window on Volume.
            got = dequeue(client, 4);
        }
        server.shutdown(uri);
        // IBM,5 is filtered out of Big; each symbol's window closes on its second tuple
        Collections.sort(got);
        assertEquals(Arrays.asList("Big:IBM,60.0", "Big:MSFT,20.0", "Volume:IBM,6,20.0", "Volume:MSFT,5,20.0"), got);
    }

    @Test
    public void aBadTupleInAClientsBatchGoesToTheErrorStreamAndTheRestComeOut() throws Exception {
        // The application comes from the test classpath, and the URL's path is used as a file
        // path.
        String app = getClass().getResource("/com/melnodor/sb/operators/divide.ssql").getPath();
        ServerRunner server = new ServerRunner(SBDConf.EMPTY_CONF, app, tmp.newFolder().getPath());
        String uri = "sb://localhost:" + server.startAndWait();
        List<String> got;
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            client.subscribe("Out");
            // Subscribing to system.error makes the failed tuple's error arrive as a tuple
            // alongside the good output.
            client.subscribe("system.error");
            List<Tuple> batch = new ArrayList<Tuple>();
            for (int a : new int[] { 4, 0, 5, 2 }) {
                Tuple t = client.getStreamProperties("In").getSchema().createTuple();
                t.setField(0, a);
                batch.add(t);
            }
            // All four tuples go in one batch; the one holding 0 fails with division by zero, and
            // the other three must still come out.
            client.enqueue("In", batch);
            got = dequeue(client, 4);
        }
        server.shutdown(uri);
        Collections.sort(got);
        // After sorting, the three Out entries come before the error entry because uppercase O
        // sorts before lowercase e.
        assertEquals(Arrays.asList("Out:2.0", "Out:2.5", "Out:5.0"), got.subList(0, 3));
        assertTrue(got.get(3), got.get(3).startsWith("error:Division by zero,"));
    }

    @Test
    public void aModuleBesideTheApplicationIsApplied() throws Exception {
        File app = tmp.newFile("main.ssql");
        // scale.ssql is written into the same directory as main.ssql, so the plain name in APPLY
        // MODULE is resolved beside the application.
        Files.write(new File(app.getParentFile(), "scale.ssql").toPath(), ("CREATE INPUT STREAM In (a int);\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT a * 2 AS a FROM In INTO Out;\n").getBytes(StandardCharsets.UTF_8));
        Files.write(app.toPath(), ("CREATE INPUT STREAM Src (a int);\nCREATE OUTPUT STREAM R;\n"
            + "APPLY MODULE 'scale.ssql' FROM In = Src INTO R = Out;\n").getBytes(StandardCharsets.UTF_8));
        ServerRunner server = new ServerRunner(SBDConf.EMPTY_CONF, app.getPath(), tmp.newFolder().getPath());
        String uri = "sb://localhost:" + server.startAndWait();
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            client.subscribe("R");
            Tuple t = client.getStreamProperties("Src").getSchema().createTuple();
            // The module doubles a, so 21 comes back as 42.
            t.setInt(0, 21);
            client.enqueue("Src", t);
            DequeueResult r = client.dequeue(30000);
            assertEquals(DequeueResult.GOOD, r.getStatus());
            assertEquals(42, r.getTuple(0).getInt(0));
        }
        server.shutdown(uri);
    }

    @Test
    public void typecheckThroughTheServerFindsModulesOnItsSearchPath() throws Exception {
        File modules = tmp.newFolder();
        Files.write(new File(modules, "scale.ssql").toPath(), ("CREATE INPUT STREAM In (a int);\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT a * 2 AS a FROM In INTO Out;\n").getBytes(StandardCharsets.UTF_8));
        // The module directory reaches the server only through the module-search element of this
        // configuration, and the typecheck below relies on it to find scale.ssql.
        SBDConf conf = new SBDConf("<streambase-configuration><global><module-search directory=\""
            + modules.getPath() + "\"/></global></streambase-configuration>");
        ServerRunner server = new ServerRunner(conf, "", tmp.newFolder().getPath());
        String uri = "sb://localhost:" + server.startAndWait();
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            List<String> streams = new ArrayList<String>();
            for (StreamProperties p : client.typecheck("CREATE INPUT STREAM Src (a int);\nCREATE OUTPUT STREAM R;\n"
                + "APPLY MODULE 'scale.ssql' FROM In = Src INTO R = Out;\n")) {
                streams.add(p.getName());
            }
            // typecheck returns properties for the application's own streams Src and R in
            // declaration order, and none of the module's streams.
            assertEquals(Arrays.asList("Src", "R"), streams);
        }
        server.shutdown(uri);
    }

    /** The next n tuples the client receives, each as "stream:tuple". */
    private static List<String> dequeue(StreamBaseClient client, int n) throws Exception {
        List<String> got = new ArrayList<String>();
        // One dequeue can return several tuples or too few, so the loop repeats until at least n
        // are gathered and can overshoot n; any status other than GOOD fails the assertion.
        while (got.size() < n) {
            DequeueResult r = client.dequeue(30000);
            assertEquals(DequeueResult.GOOD, r.getStatus());
            for (Tuple t : r) {
                got.add(r.getStreamName() + ":" + t);
            }
        }
        return got;
    }
}

/*
 * Runs the write and scan operators of Kudu.sbapp in an embedded server against a one-master,
 * one-tablet-server Kudu mini cluster. start() builds the cluster, creates and seeds its tables,
 * writes the server configuration with the cluster's master addresses, loads the application and
 * waits until the Insert, Update, Upsert and Delete operators report that they are connected. The
 * tests then go through write(), scan() and scanSmall(), which all end in rows(), and they share
 * the static server, cluster and table contents. The tests use disjoint ids and names, so they
 * pass in any order.
 */
package com.melnodor.sb.operator.kudu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.Insert;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.test.cluster.KuduBinaryJarExtractor;
import org.apache.kudu.test.cluster.MiniKuduCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kudu Insert, Update, Upsert, Delete and Row Scanner against a Kudu mini cluster (master and tablet server
 * from the kudu-binary artifact, on loopback). The surefire configuration names the folder the binaries are
 * extracted to (kuduBinDir) and their libraries (LD_LIBRARY_PATH).
 */
public class KuduOperatorsTest {
    private static MiniKuduCluster cluster;
    private static SBServerManager server;
    private static String conf;

    @BeforeClass
    public static void start() throws Exception {
        // If a "kudu" file is already in the kuduBinDir folder, extraction is skipped and earlier
        // runs are reused; otherwise the artifact is extracted under the folder two levels above
        // it.
        File bin = new File(System.getProperty("kuduBinDir"));
        if (!new File(bin, "kudu").exists()) {
            new KuduBinaryJarExtractor().extractKuduBinaryArtifact(bin.getParentFile().getParent());
        }
        // Each run gets a fresh temporary cluster root under the working directory, so no data is
        // left over from an earlier run.
        cluster = new MiniKuduCluster.MiniKuduClusterBuilder().numMasterServers(1).numTabletServers(1)
                .clusterRoot(Files.createTempDirectory(new File(".").toPath(), "kudu").toFile().getAbsolutePath())
                .build();
        try (KuduClient client = new KuduClient.KuduClientBuilder(cluster.getMasterAddressesAsString()).build()) {
            // No range bounds are added, so the table gets a single unbounded range partition on
            // id; one replica is set because the cluster has one tablet server.
            client.createTable("people", new org.apache.kudu.Schema(Arrays.asList(
                    new ColumnSchema.ColumnSchemaBuilder("id", Type.INT32).key(true).build(),
                    new ColumnSchema.ColumnSchemaBuilder("name", Type.STRING).nullable(true).build(),
                    new ColumnSchema.ColumnSchemaBuilder("score", Type.DOUBLE).nullable(true).build())),
                    new CreateTableOptions().setRangePartitionColumns(Arrays.asList("id")).setNumReplicas(1));
            // The narrow key and value types of this table let scanSmall() check predicate values
            // that lie outside a column's range.
            KuduTable small = client.createTable("small", new org.apache.kudu.Schema(Arrays.asList(
                    new ColumnSchema.ColumnSchemaBuilder("id", Type.INT8).key(true).build(),
                    new ColumnSchema.ColumnSchemaBuilder("v", Type.INT16).nullable(true).build())),
                    new CreateTableOptions().setRangePartitionColumns(Arrays.asList("id")).setNumReplicas(1));
            KuduSession session = client.newSession();
            // The seeded values of v are -30000, 0 and 30000 (id * 300), all inside the int16
            // range of -32768 to 32767.
            for (int id : new int[] { -100, 0, 100 }) {
                Insert insert = small.newInsert();
                insert.getRow().addByte("id", (byte) id);
                insert.getRow().addShort("v", (short) (id * 300));
                session.apply(insert);
            }
            session.close();
        }
        // The configuration template's @MASTERS@ placeholder becomes the cluster's master address
        // list.
        File f = File.createTempFile("kudu", ".sbconf", new File("."));
        Files.write(f.toPath(), text("kudu.sbconf").replace("@MASTERS@", cluster.getMasterAddressesAsString())
                .getBytes(StandardCharsets.UTF_8));
        // The path is kept so that assertRefused() can start more servers with the same
        // configuration.
        conf = f.getPath();
        server = ServerManagerFactory.getEmbeddedServer(conf);
        server.startServer();
        server.loadAppString(text("Kudu.sbapp"), "default");
        server.startContainers();
        // Each writer sends one status tuple on its "<op>Status" stream when it connects, and the
        // tests must not enqueue writes before that happens; the scanner's status is not awaited.
        for (String op : new String[] { "Insert", "Update", "Upsert", "Delete" }) {
            Tuple status = server.getDequeuer(op + "Status").dequeue(1, 30, TimeUnit.SECONDS).get(0);
            assertEquals("Connected", status.getString("message"));
        }
    }

    /**
     * Each field is checked for null because start() may have failed before it was set.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        if (cluster != null) {
            cluster.close();
        }
    }

    private static String text(String resource) throws Exception {
        // The resource is looked up beside this class in its package; if it is missing,
        // getResourceAsStream returns null and the read fails with a NullPointerException.
        try (InputStream in = KuduOperatorsTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes a row through the operator of the stream and returns its output tuple. */
    private static Tuple write(String stream, Object... fieldsAndValues) throws Exception {
        // The input tuple carries the stream name as its tag and a nested "row" tuple; any row
        // field that is not named stays null.
        Enqueuer in = server.getEnqueuer(stream);
        Tuple t = in.getSchema().createTuple();
        t.setString("tag", stream);
        Tuple row = t.getSchema().getField("row").getSchema().createTuple();
        // Names and values alternate, so ("id", 2, "name", "two") sets id=2 and name="two"; an odd
        // count fails with an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.setField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        t.setTuple("row", row);
        in.enqueue(t);
        // The dequeue returns an empty list after 30 seconds without output, which the next
        // assertion reports; the tag check ties the output to this write.
        List<Tuple> out = server.getDequeuer(stream + "Out").dequeue(1, 30, TimeUnit.SECONDS);
        assertEquals(stream + ": no output", 1, out.size());
        assertEquals(stream, out.get(0).getString("tag"));
        return out.get(0);
    }

    /** Scans with the predicates given (null: none of that column) and returns the rows by id. */
    private static Map<Integer, Tuple> scan(Integer ge, Integer lt, List<String> names) throws Exception {
        // Only the predicate tuples that are given are set: the id range when ge is non-null (lt
        // goes with it even if null), and the name "in" list when names is non-null. A predicate
        // left null does not filter.
        Enqueuer in = server.getEnqueuer("Scan");
        Tuple t = in.getSchema().createTuple();
        t.setString("tag", "scan");
        Tuple predicates = t.getSchema().getField("predicates").getSchema().createTuple();
        if (ge != null) {
            Tuple id = predicates.getSchema().getField("id").getSchema().createTuple();
            id.setField("ge", ge);
            id.setField("lt", lt);
            predicates.setTuple("id", id);
        }
        if (names != null) {
            Tuple name = predicates.getSchema().getField("name").getSchema().createTuple();
            name.setList("in", names);
            predicates.setTuple("name", name);
        }
        t.setTuple("predicates", predicates);
        return rows(in, t, "Rows");
    }

    /** Enqueues the scan tuple and returns the rows of the stream given, up to its end tuple, by id. */
    private static Map<Integer, Tuple> rows(Enqueuer in, Tuple t, String rowsStream) throws Exception {
        // The scanner ends its output with a tuple whose "row" is null. Rows are keyed by id in a
        // TreeMap, so keySet() prints in ascending order, for example "[2, 3, 5]", and a repeated
        // id keeps only its last row.
        in.enqueue(t);
        Map<Integer, Tuple> rows = new TreeMap<>();
        while (true) {
            List<Tuple> out = server.getDequeuer(rowsStream).dequeue(1, 30, TimeUnit.SECONDS);
            assertEquals("the scan ended without its end tuple", 1, out.size());
            assertEquals(t.getString("tag"), out.get(0).getString("tag"));
            if (out.get(0).isNull("row")) {
                return rows;
            }
            Tuple row = out.get(0).getTuple("row");
            rows.put(row.getInt("id"), row);
        }
    }

    @Test
    public void rowsAreWrittenAndScannedWithPredicates() throws Exception {
        // The rows inserted are ids 1 to 4 with names n1 to n4 and scores 1.5 to 6.0. A null
        // response message means that the write succeeded, and its write timestamp must be within
        // a minute of the local clock.
        for (int id = 1; id <= 4; ++id) {
            Tuple out = write("Insert", "id", id, "name", "n" + id, "score", id * 1.5);
            assertTrue(out.getTuple("response").isNull("message"));
            long ms = out.getTuple("response").getTimestamp("writeTimestamp").toMsecs();
            assertTrue(String.valueOf(ms), Math.abs(System.currentTimeMillis() - ms) < 60000);
        }
        // After these four writes the table holds 1/n1, 2/two/20.0, 3/three/30.0 and 5/five/50.0;
        // Upsert inserted id 5 because it was new, and id 4 is deleted.
        write("Update", "id", 2, "name", "two", "score", 20.0);
        write("Upsert", "id", 3, "name", "three", "score", 30.0);
        write("Upsert", "id", 5, "name", "five", "score", 50.0);
        write("Delete", "id", 4);

        // id >= 2 and id < 10 matches 2, 3 and 5, because row 4 was deleted.
        Map<Integer, Tuple> rows = scan(2, 10, null);
        assertEquals("[2, 3, 5]", rows.keySet().toString());
        assertEquals("two", rows.get(2).getString("name"));
        assertEquals(20.0, rows.get(2).getDouble("score"), 0);
        assertEquals("three", rows.get(3).getString("name"));
        assertEquals("five", rows.get(5).getString("name"));
        // The name list alone matches n1 (id 1) and five (id 5).
        assertEquals("[1, 5]", scan(null, null, Arrays.asList("n1", "five")).keySet().toString());
        // The two predicates are combined, so of ids 1 and 5 only 5 lies in [4, 10).
        assertEquals("[5]", scan(4, 10, Arrays.asList("n1", "five")).keySet().toString());
    }

    /** Scans "small" (id int8: -100, 0, 100; v int16: id * 300) and returns the ids found. */
    private static String scanSmall(Integer idLt, List<Integer> idIn, Integer vGt) throws Exception {
        // Every call sets all three predicate tuples; a null value inside one of them leaves that
        // bound out.
        Enqueuer in = server.getEnqueuer("SmallScan");
        Tuple t = in.getSchema().createTuple();
        t.setString("tag", "small");
        Tuple predicates = t.getSchema().getField("predicates").getSchema().createTuple();
        Tuple id = predicates.getSchema().getField("id").getSchema().createTuple();
        id.setField("lt", idLt);
        id.setField("in", idIn);
        predicates.setTuple("id", id);
        Tuple v = predicates.getSchema().getField("v").getSchema().createTuple();
        v.setField("gt", vGt);
        predicates.setTuple("v", v);
        t.setTuple("predicates", predicates);
        return rows(in, t, "SmallRows").keySet().toString();
    }

    @Test
    public void predicatesBeyondNarrowColumnsKeepTheirValue() throws Exception {
        // 200 is above the int8 maximum of 127, and all rows must come back. Narrowed to a byte it
        // would become -56 and return only -100.
        assertEquals("[-100, 0, 100]", scanSmall(200, null, null));
        // 70000 is above the int16 maximum. Narrowed to a short it would become 4464 and return id
        // 100 (v 30000); the test requires no rows.
        assertEquals("[]", scanSmall(null, null, 70000));
        // -156 narrowed to a byte is 100, which would match the seeded row 100; the test requires
        // that nothing matches.
        assertEquals("[]", scanSmall(null, Arrays.asList(-156), null));
    }

    @Test
    public void rowErrorsAreReportedInTheResponse() throws Exception {
        // Ids 100 and 101 and the names used here lie outside the other test's scan ranges and
        // name lists, so neither test sees the other's rows.
        write("Insert", "id", 100, "name", "first");
        Tuple duplicate = write("Insert", "id", 100, "name", "second");
        assertTrue(duplicate.getTuple("response").getString("message"), duplicate.getTuple("response")
                .getString("message").contains("key already present"));
        // Update of an absent key is reported in the response message rather than by an exception.
        Tuple missing = write("Update", "id", 101, "name", "nobody");
        assertTrue(missing.getTuple("response").getString("message"), missing.getTuple("response")
                .getString("message").contains("key not found"));
        // The failed duplicate insert left the first row's name unchanged.
        assertEquals("first", scan(100, 102, null).get(100).getString("name"));
    }

    @Test
    public void schemasAreTypechecked() throws Exception {
        // Each case edits the application text and expects it to be refused. If a replace target
        // is not found, the text stays valid, the application loads and assertRefused() fails with
        // "the application loaded".
        String app = text("Kudu.sbapp");
        assertRefused(app.replace("<field name=\"tag\" type=\"string\"/><field name=\"row\" type=\"tuple\">"
                + "<schema><field name=\"id\" type=\"int\"/></schema>",
                "<field name=\"tag\" type=\"string\"/><field name=\"row\" type=\"tuple\">"
                + "<schema><field name=\"id\" type=\"list\"><element-type type=\"int\"/></field></schema>"),
                "Field 'row.id' has unsupported type");
        assertRefused(app.replace("<field name=\"ge\" type=\"int\"/><field name=\"lt\" type=\"int\"/>",
                "<field name=\"ge\" type=\"int\"/><field name=\"lt\" type=\"long\"/>"),
                "Field 'predicate.id.lt' has different type");
        assertRefused(app.replace("<param name=\"FlushMode\" value=\"AUTO_FLUSH_SYNC\"/>",
                "<param name=\"FlushMode\" value=\"MANUAL_FLUSH\"/>"), "Control port must be enabled for manual flush");
    }

    /**
     * A separate embedded server with the same configuration is used, so the shared server keeps
     * running. The messages of the whole cause chain are collected because the expected text may
     * sit in a cause rather than in the top exception, and the server is shut down in every
     * outcome.
     */
    private static void assertRefused(String app, String expected) throws Exception {
        SBServerManager other = ServerManagerFactory.getEmbeddedServer(conf);
        other.startServer();
        try {
            other.loadAppString(app, "default");
            fail("the application loaded");
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(expected));
        } finally {
            other.shutdownServer();
        }
    }
}

/*
 * Checks the HDFS record adapters of Records.sbapp against a MiniDFSCluster running in the test's
 * own JVM. Tuples go into the embedded server through enqueuers. The files the adapters write are
 * read straight through a Hadoop FileSystem client, and the file names are fed back to the reader
 * adapters, whose output streams are compared with what was written. Typecheck cases load a
 * one-adapter application with bad properties and check the load error text.
 */
package com.melnodor.sb.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Expecter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS CSV writer and reader, binary writer and reader, regex reader and XML writer in Records.sbapp on an HDFS
 * of the test's JVM: records written as files and read back, a file written as another user; a missing file and
 * typecheck errors of the HDFS properties.
 */
public class HDFSRecordAdaptersTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * The cluster, client, root URI and server are created once and shared by all tests;
     * dropEarlierOutputs clears what one test leaves on the output streams.
     */
    private static MiniDFSCluster cluster;
    private static FileSystem hdfs;
    private static String root;
    private static SBServerManager server;
    /**
     * The CSV writer's expected output is built with the platform line separator, because it ends
     * each line with that separator.
     */
    private static final String NL = System.getProperty("line.separator");

    @BeforeClass
    public static void start() throws Exception {
        cluster = HDFSTests.startHdfs(dir.getRoot());
        // newInstance gives this test a client of its own instead of the cached one for that URI,
        // so closing it in stop() affects no other user of the cache.
        hdfs = FileSystem.newInstance(cluster.getURI(), new Configuration());
        // The cluster URI replaces ROOT in Records.sbapp and is the prefix of every file name sent
        // to the readers.
        root = cluster.getURI().toString();
        // a folder every user may write to
        hdfs.mkdirs(new Path("/shared"));
        // Mode 0777 lets the writer that runs as user alice create its file in /shared.
        hdfs.setPermission(new Path("/shared"), new FsPermission((short) 0777));
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        HDFSTests.load(server, "Records.sbapp", dir.getRoot(), "default", "ROOT", root);
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        hdfs.close();
        cluster.shutdown();
    }

    @Before
    public void dropEarlierOutputs() throws Exception {
        // Draining first lets tuples still in flight reach the streams. The streams are then
        // emptied without waiting, so one test's outputs cannot satisfy the next test's
        // expectations.
        server.drain();
        for (String stream : new String[] { "Quotes", "Events", "Replayed", "Matches" }) {
            server.getDequeuer(stream).dequeue(-1, 0, TimeUnit.MILLISECONDS);
        }
    }

    private static String read(String path) throws Exception {
        // Reads a whole HDFS file as UTF-8 text.
        try (InputStream in = hdfs.open(new Path(path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void csvRecordsAreWrittenAndReadBack() throws Exception {
        server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, "a,b" },
                new Object[] { "X", 1.0, "x" });
        server.drain();
        // The header comes first. 'a,b' is quoted because it contains the separator, while 'x'
        // stays bare.
        assertEquals("symbol,price,note" + NL + "IBM,10.5,\"a,b\"" + NL + "X,1.0,x" + NL, read("/csv/out.csv"));

        server.getEnqueuer("Files").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { root + "/csv/out.csv" });
        // Reading the file back gives the rows without the header, with 'a,b' unquoted and the
        // prices as doubles.
        new Expecter(server.getDequeuer("Quotes")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { "IBM", 10.5, "a,b" }, new Object[] { "X", 1.0, "x" });
    }

    @Test
    public void fileIsWrittenAsTheConfiguredUser() throws Exception {
        server.getEnqueuer("Aliced").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "A", 2.0, "a" });
        server.drain();
        // The file's owner is the user the Aliced writer is configured with, not the user running
        // the test.
        assertEquals("alice", hdfs.getFileStatus(new Path("/shared/alice.csv")).getOwner());
        // endsWith skips the header row that comes before the data.
        assertTrue(read("/shared/alice.csv").endsWith("A,2.0,a" + NL));
    }

    @Test
    public void binaryRecordsAreReplayed() throws Exception {
        Timestamp t = Timestamp.msecs(0, 1_600_000_000_000L);
        // The null string in the second row checks that nulls survive the binary write and read.
        List<Object[]> rows = Arrays.asList(new Object[] { 1, "one", t }, new Object[] { 2, null, t });
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, rows);
        server.drain();
        server.getEnqueuer("ReadFiles").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { root + "/bin/out.bin" });
        // The replayed tuples must equal the enqueued ones field by field, timestamp included.
        new Expecter(server.getDequeuer("Replayed")).expect(ObjectArrayTupleMaker.MAKER, rows);
    }

    @Test
    public void regexSplitsTheLinesOfAFile() throws Exception {
        try (FSDataOutputStream out = hdfs.create(new Path("/regex/in.txt"))) {
            // The file has three lines, and the pattern does not match the middle one.
            out.write(("ann 41 2020-09-13 12:26\nnot a match\nbob 7 2021-01-02 03:04\n").getBytes(StandardCharsets.UTF_8));
        }
        server.getEnqueuer("RegexFiles").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { root + "/regex/in.txt" });
        // dequeue(2) waits for exactly the two matching lines.
        List<Tuple> matches = server.getDequeuer("Matches").dequeue(2);
        assertEquals("ann", matches.get(0).getString("name"));
        assertEquals(41, matches.get(0).getInt("n"));
        assertEquals("bob", matches.get(1).getString("name"));
        assertEquals(7, matches.get(1).getInt("n"));
    }

    @Test
    public void xmlElementsAreWritten() throws Exception {
        server.getEnqueuer("XRows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "a<b", 3, true });
        server.drain();
        String xml = read("/xml/out.xml");
        // The < in the field value is written escaped as &lt;.
        assertTrue(xml, xml.contains("<name>a&lt;b</name>"));
        assertTrue(xml, xml.contains("<n>3</n>"));
    }

    @Test
    public void missingFileIsAnEvent() throws Exception {
        server.getEnqueuer("Files").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { root + "/csv/missing.csv" });
        Tuple event = server.getDequeuer("Events").dequeue(1).get(0);
        // A missing file is reported as an event that names the file, and no Quotes tuple follows
        // within one second.
        assertTrue(event.toString(), event.toString().contains("missing.csv"));
        assertTrue(server.getDequeuer("Quotes").dequeue(0, 1, TimeUnit.SECONDS).isEmpty());
    }

    private static String typecheckError(String container, String className, String schema, String params)
            throws Exception {
        // Each case loads RecordsOne.sbapp into its own named container, with the adapter class,
        // schema and parameters filled in, and returns the text of the load failure.
        return HDFSTests.loadFails(server, "RecordsOne.sbapp", dir.getRoot(), container, "CLASS", className, "SCHEMA",
                schema, "PARAMS", params);
    }

    @Test
    public void badHdfsPropertiesFailTypecheck() throws Exception {
        String row = "<field name=\"a\" type=\"string\"/>";
        String writer = "<param name=\"FileName\" value=\"" + root + "/one.csv\"/>";
        // 40000 is above 32767, the largest short, so the replication value is refused.
        assertTrue(typecheckError("replication", "csvwriter.HDFSCSVWriter", row,
                writer + "<param name=\"hdfsReplication\" value=\"40000\"/>")
                .contains("The replication value must be a valid short or empty."));
        // '1 MB' does not parse as a long, so the block size is refused.
        assertTrue(typecheckError("blocksize", "csvwriter.HDFSCSVWriter", row,
                writer + "<param name=\"hdfsBlockSize\" value=\"1 MB\"/>")
                .contains("The block size value must be a valid long or empty."));
        // A User field of type int in the reader's control schema is refused; the User field may
        // only be a string.
        assertTrue(typecheckError("user", "csvreader.HDFSCSVReader",
                "<field name=\"FileName\" type=\"string\"/><field name=\"User\" type=\"int\"/>",
                "<param name=\"StartControlPort\" value=\"true\"/><param name=\"Schema\" value=\"&lt;schema&gt;"
                        + "&lt;field name=&quot;a&quot; type=&quot;string&quot;/&gt;&lt;/schema&gt;\"/>")
                .contains("If the User field is specified it must be of type string"));
    }
}

package com.melnodor.sb.adapter.filewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.HDFSTests;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS File Writer and File Reader in Files.sbapp on an HDFS of the test's JVM and on file://: text files
 * (GZip, BZip2, Zip), Avro files (null, snappy, bzip2 codecs; create, overwrite, append) and Parquet files written and
 * read back; a file that must not exist, a missing file, typecheck errors.
 */
public class HDFSFileWriterReaderTest {
    /**
     * As a class rule the folder lives across all tests and holds the HDFS data, the written
     * application files and the local output files.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * Shared by every test: the cluster, a client of its own made with newInstance rather than
     * taken from Hadoop's cache, the cluster URI as the prefix of each HDFS path, and the server.
     */
    private static MiniDFSCluster cluster;
    private static FileSystem hdfs;
    private static String root;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        cluster = HDFSTests.startHdfs(dir.getRoot());
        hdfs = FileSystem.newInstance(cluster.getURI(), new Configuration());
        // Each HDFS path in the tests is this URI followed by an absolute path, e.g. root +
        // "/avro/orders.avro".
        root = cluster.getURI().toString();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // No tokens are given, so Files.sbapp loads as written; each file name arrives with the
        // command tuple that opens or reads it.
        HDFSTests.load(server, "Files.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops before the cluster, so no adapter is still using HDFS when the cluster
        // shuts down.
        server.shutdownServer();
        hdfs.close();
        cluster.shutdown();
    }

    @Before
    public void dropEarlierOutputs() throws Exception {
        // Draining first lets tuples still in flight from an earlier test reach the outputs before
        // those outputs are emptied.
        server.drain();
        for (String stream : new String[] { "Status", "AvroStatus", "ParquetStatus", "ReaderStatus", "Contents",
                "AvroContents", "ParquetContents" }) {
            // A count of -1 with a zero wait takes whatever the stream holds without blocking.
            server.getDequeuer(stream).dequeue(-1, 0, TimeUnit.MILLISECONDS);
        }
    }

    private static Tuple status(String stream, String action) throws Exception {
        // Waits up to 30 seconds for the next status tuple; the whole tuple is the assert message,
        // so an unexpected Error shows its Message.
        Tuple t = server.getDequeuer(stream).dequeue(1, 30, TimeUnit.SECONDS).get(0);
        assertEquals(t.toString(), action, t.getString("Action"));
        return t;
    }

    /** Opens the file with the writer of the commands stream, writes the tuples and closes it. */
    private static void write(String commands, String status, String file, String createMode, String compression,
            String data, List<Object[]> tuples) throws Exception {
        // The command tuple holds action, file name, create mode and compression in the stream's
        // field order; a null compression leaves the writer's own setting.
        server.getEnqueuer(commands).enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "Open", file, createMode, compression });
        // Waiting for the Open status keeps data tuples from reaching the writer before the file
        // is open.
        status(status, "Open");
        Enqueuer in = server.getEnqueuer(data);
        for (Object[] tuple : tuples) {
            in.enqueue(ObjectArrayTupleMaker.MAKER, tuple);
        }
        // Data and commands are separate streams, so this drain makes every data tuple reach the
        // writer before Close is enqueued.
        server.drain();
        // Close carries no file name; its status names the closed file in Object, which must equal
        // the opened one.
        server.getEnqueuer(commands).enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "Close", null, null, null });
        assertEquals(file, status(status, "Close").getString("Object"));
    }

    private static void writeLines(String file, String createMode, String compression, String... lines) throws Exception {
        List<Object[]> tuples = new ArrayList<>();
        for (String line : lines) {
            tuples.add(new Object[] { line, 1 });
        }
        write("Commands", "Status", file, createMode, compression, "Data", tuples);
    }

    private static String readText(String file) throws Exception {
        server.getEnqueuer("Read").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { file });
        // The reader returns the whole file as one tuple; the tests expect each line followed by
        // "|", so lines x and y read back as "x|y|".
        return server.getDequeuer("Contents").dequeue(1).get(0).getString("FileContents");
    }

    private static Object[] record(String sym, int qty) {
        // The timestamp is 1,600,000,000,000 ms plus qty, so record("IBM", 1) has at =
        // 1,600,000,000,001 ms, which the read-back tests check.
        return new Object[] { sym, qty, Timestamp.msecs(0, 1_600_000_000_000L + qty), Arrays.asList(sym, "t") };
    }

    /**
     * Enqueues the file name on the read stream, takes count tuples from the contents stream,
     * checks that each names the file and returns the FileContents subtuples in arrival order.
     */
    private static List<Tuple> readRecords(String read, String contents, String file, int count) throws Exception {
        server.getEnqueuer(read).enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { file });
        List<Tuple> records = new ArrayList<>();
        for (Tuple t : server.getDequeuer(contents).dequeue(count)) {
            assertEquals(file, t.getString("FileName"));
            records.add(t.getTuple("FileContents"));
        }
        return records;
    }

    @Test
    public void linesAreWrittenAndReadOnHdfsAndLocalFiles() throws Exception {
        String file = root + "/text/plain.txt";
        writeLines(file, "Overwrite", "None", "x", "y");
        assertEquals("x|y|", readText(file));
        // Append keeps what the file held
        writeLines(file, "Append", "None", "z");
        assertEquals("x|y|z|", readText(file));
        // After Overwrite with x and y and Append with z, the file holds three lines of two bytes
        // each, the character and its one-byte end, which is 6 bytes read straight from HDFS.
        assertEquals(6, hdfs.getFileStatus(new Path(file)).getLen());

        String local = new File(dir.getRoot(), "plain.txt").toURI().toString();
        writeLines(local, "Overwrite", "None", "x");
        assertEquals("x|", readText(local));
        // the local file system of Hadoop cannot append
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "Open", local, "Append", "None" });
        // The failure comes back as an Error status at Open, not as an exception in the test.
        assertEquals("Error: Opening file '" + local + "': Append is not supported by ChecksumFileSystem",
                status("Status", "Error").getString("Message"));
    }

    @Test
    public void compressedFilesAreReadBack() throws Exception {
        // Each row pairs a Compression value with a file name carrying that format's extension;
        // the one line written is the compression name, so "GZip" reads back as "GZip|".
        for (String[] c : new String[][] { { "GZip", "g.txt.gz" }, { "BZip2", "b.txt.bz2" }, { "Zip", "z.txt.zip" } }) {
            String file = root + "/zipped/" + c[1];
            writeLines(file, "Overwrite", c[0], c[0]);
            assertEquals(c[0] + "|", readText(file));
        }
        // the file holds the compressed bytes
        try (InputStream in = hdfs.open(new Path(root + "/zipped/g.txt.gz"))) {
            // A gzip stream begins with the bytes 0x1f 0x8b, so reading them through the test's
            // own client shows the file holds compressed bytes and not plain text.
            assertEquals(0x1f, in.read());
            assertEquals(0x8b, in.read());
        }
    }

    @Test
    public void avroFilesAreWrittenAppendedAndRead() throws Exception {
        String file = root + "/avro/orders.avro";
        write("AvroCommands", "AvroStatus", file, "Overwrite", "None", "AvroRecords",
                Arrays.<Object[]>asList(record("IBM", 1), record("AAPL", 2)));
        write("AvroCommands", "AvroStatus", file, "Append", "None", "AvroRecords", Arrays.<Object[]>asList(record("MSFT", 3)));
        // Two records written with Overwrite and one appended read back as three in write order:
        // index 0 is IBM with qty 1, index 1 has qty 2, index 2 is MSFT.
        List<Tuple> records = readRecords("ReadAvro", "AvroContents", file, 3);
        assertEquals(3, records.size());
        assertEquals("MSFT", records.get(2).getString("sym"));
        assertEquals(2, records.get(1).getInt("qty"));
        assertEquals(1_600_000_000_001L, records.get(0).getTimestamp("at").toMsecs());
        assertEquals(Arrays.asList("IBM", "t"), records.get(0).getList("tags"));

        // Snappy: the writer's property, kept by a null Compression
        for (String[] c : new String[][] { { null, "snappy" }, { "BZip2", "bzip2" } }) {
            String coded = root + "/avro/" + c[1] + ".avro";
            // BZip2 asks for the codec explicitly, and the file name and the expected codec name
            // come from the same row.
            write("AvroCommands", "AvroStatus", coded, "Overwrite", c[0], "AvroRecords", Arrays.<Object[]>asList(record(c[1], 4)));
            // Avro's own DataFileStream reads the header and first record straight from HDFS,
            // checking the codec apart from the adapter's reader.
            try (DataFileStream<GenericRecord> avro = new DataFileStream<>(hdfs.open(new Path(coded)),
                    new GenericDatumReader<GenericRecord>())) {
                assertEquals(c[1], avro.getMetaString("avro.codec"));
                assertEquals(c[1], avro.next().get("sym").toString());
            }
            assertEquals(c[1], readRecords("ReadAvro", "AvroContents", coded, 1).get(0).getString("sym"));
        }
    }

    @Test
    public void parquetFilesAreWrittenAndRead() throws Exception {
        // Each pass writes the same two records, once to HDFS and once to a local file URI.
        for (String file : new String[] { root + "/parquet/orders.parquet",
                new File(dir.getRoot(), "orders.parquet").toURI().toString() }) {
            // Null qty, null timestamp and a null list element check that the optional Parquet
            // fields carry nulls out and back.
            Object[] withNulls = new Object[] { "NUL", null, null, Arrays.asList("a", null) };
            // Compression is null, and the footer check below expects SNAPPY on the first column,
            // so the codec comes from the writer's own settings.
            write("ParquetCommands", "ParquetStatus", file, "Overwrite", null, "ParquetRecords",
                    Arrays.<Object[]>asList(record("IBM", 1), withNulls));
            ParquetMetadata footer = org.apache.parquet.hadoop.ParquetFileReader.readFooter(new Configuration(),
                    new Path(file));
            // The footer is read with Parquet's own reader; both records land in the first row
            // group.
            assertEquals(2, footer.getBlocks().get(0).getRowCount());
            assertEquals("SNAPPY", footer.getBlocks().get(0).getColumns().get(0).getCodec().name());

            List<Tuple> records = readRecords("ReadParquet", "ParquetContents", file, 2);
            assertEquals("IBM", records.get(0).getString("sym"));
            assertEquals(1, records.get(0).getInt("qty"));
            assertEquals(1_600_000_000_001L, records.get(0).getTimestamp("at").toMsecs());
            assertEquals(Arrays.asList("IBM", "t"), records.get(0).getList("tags"));
            assertTrue(records.get(1).isNull("qty"));
            assertTrue(records.get(1).isNull("at"));
            assertEquals(Arrays.asList("a", null), records.get(1).getList("tags"));
        }
    }

    @Test
    public void existingFileIsRejectedInFailMode() throws Exception {
        String file = root + "/kept.txt";
        writeLines(file, "Overwrite", "None", "kept");
        // On a text file that exists, Fail mode gives a Rejected status, and the file keeps its
        // earlier content.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "Open", file, "Fail", "None" });
        assertEquals("File '" + file + "' already exists", status("Status", "Rejected").getString("Message"));
        assertEquals("kept|", readText(file));

        String avro = root + "/kept.avro";
        write("AvroCommands", "AvroStatus", avro, "Overwrite", "None", "AvroRecords", Arrays.<Object[]>asList(record("A", 1)));
        server.getEnqueuer("AvroCommands").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "Open", avro, "Fail", "None" });
        // The Avro writer reports the same case as an Error, whose message need only contain this
        // text.
        assertTrue(status("AvroStatus", "Error").getString("Message")
                .contains("The file '" + avro + "' exists and the current create mode is set to fail if exists"));
    }

    @Test
    public void missingFileIsAnErrorStatus() throws Exception {
        String missing = root + "/missing.txt";
        // Reading a missing file gives two ReaderStatus tuples, Starting then Error, and no
        // Contents tuple is awaited.
        server.getEnqueuer("Read").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { missing });
        List<Tuple> st = server.getDequeuer("ReaderStatus").dequeue(2);
        assertEquals("Starting", st.get(0).getString("Action"));
        assertEquals("Error", st.get(1).getString("Action"));
        assertTrue(st.get(1).getString("Message").startsWith("Error reading file '" + missing + "'"));
    }

    private static String typecheckError(String container, String className, String params) throws Exception {
        // Loads FilesOne.sbapp into a new container with @CLASS@ replaced by the adapter class and
        // @PARAMS@ by param XML, expects the load to fail and returns the chained failure
        // messages.
        return HDFSTests.loadFails(server, "FilesOne.sbapp", dir.getRoot(), container, "CLASS", className, "PARAMS", params);
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String writer = "filewriter.HDFSFileWriter";
        // The writer cases share these params, no control port and a default HDFS file, and each
        // case adds the properties that must fail typecheck.
        String file = "<param name=\"enableControlPort\" value=\"false\"/><param name=\"defaultFileName\" value=\""
                + root + "/one.txt\"/>";
        assertTrue(typecheckError("snappy", writer, file + "<param name=\"fileCompression\" value=\"Snappy\"/>")
                .contains("Snappy compression is only available with Avro and Parquet serialization formats."));
        assertTrue(typecheckError("avrogzip", writer, file + "<param name=\"serializeFormat\" value=\"AVRO\"/>"
                + "<param name=\"fileCompression\" value=\"GZip\"/>")
                .contains("Only Snappy and BZip2 compression is supported by Avro"));
        assertTrue(typecheckError("parquetappend", writer, file + "<param name=\"serializeFormat\" value=\"PARQUET\"/>"
                + "<param name=\"fileCompression\" value=\"None\"/><param name=\"fileCreateMode\" value=\"Append\"/>")
                .contains("Append mode is invalid for Parquet format."));
        // A buffer size of "4k" is not an integer, so the reader fails typecheck.
        assertTrue(typecheckError("buffer", "filereader.HDFSFileReader", "<param name=\"hdfsBufferSize\" value=\"4k\"/>")
                .contains("The buffer size value must be a valid integer or empty."));
        assertTrue(typecheckError("parquetschema", "filereader.HDFSFileReader", "<param name=\"blobData\" value=\"true\"/>"
                + "<param name=\"serializeFormat\" value=\"PARQUET\"/>")
                .contains("A schema is required for the Parquet serialize type"));
    }
}

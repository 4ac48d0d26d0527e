/*
 * Feeds tuples to a CSV writer application and checks the files it leaves in the temporary folder.
 * Tests enqueue rows on Rows, Rows2, Zipped, Big or Stamped, drain or stop the containers so the
 * output is written, then read the files back as UTF-8 and compare them with text built from the
 * platform line separator. Rows2 and Switch feed a writer whose Open and Close records come out on
 * WriterEvents, which the switching tests follow. One server is shared by all tests, with
 * containers started and stopped around each one.
 */
package com.melnodor.sb.adapter.csvwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV File Writer in CSVWriter.sbapp: a header and quoted values, switching files on the control port,
 * compression, rolling at the maximum size, an added timestamp; typecheck errors.
 */
public class CSVWriterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * Expected lines end with the platform separator because the written files are compared
     * against it.
     */
    private static final String NL = System.getProperty("line.separator");

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "CSVWriter.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tuplesBecomeLinesUnderAHeader() throws Exception {
        server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, "a,b" },
                new Object[] { "X", 1.0, null });
        // Draining before reading lets the enqueued rows reach the file.
        server.drain();
        // The value a,b holds the delimiter and is quoted, a null note is written as null and 1.0
        // keeps its decimal.
        assertEquals("symbol,price,note" + NL + "IBM,10.5,\"a,b\"" + NL + "X,1.0,null" + NL, read("out.csv"));
    }

    @Test
    public void controlPortSwitchesFiles() throws Exception {
        Dequeuer events = server.getDequeuer("WriterEvents");
        // The writer opened its file when containers started; that Open must be consumed so the
        // next two events are those of the switch.
        assertEquals("Open", events.dequeue(1).get(0).getString("Type"));
        Enqueuer rows = server.getEnqueuer("Rows2");
        rows.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "A", 1.0, "one" });
        File second = new File(dir.getRoot(), "second.csv");
        server.getEnqueuer("Switch").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { second.getPath() });
        // Switching closes the current file before opening the new one with Status 0.
        List<Tuple> ev = events.dequeue(2);
        assertEquals("Close", ev.get(0).getString("Type"));
        assertEquals("Open", ev.get(1).getString("Type"));
        assertEquals(second.getPath(), ev.get(1).getString("Object"));
        assertEquals(0, ev.get(1).getInt("Status"));
        rows.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "B", 2.0, "two" });
        server.drain();
        assertEquals("symbol,price,note" + NL + "A,1.0,one" + NL, read("first.csv"));
        assertEquals("symbol,price,note" + NL + "B,2.0,two" + NL, read("second.csv"));
    }

    @Test
    public void failedSwitchKeepsTheRowsOfTheFileItGoesBackTo() throws Exception {
        Dequeuer events = server.getDequeuer("WriterEvents");
        assertEquals("Open", events.dequeue(1).get(0).getString("Type"));
        Enqueuer rows = server.getEnqueuer("Rows2");
        rows.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "A", 1.0, "one" });
        // The parent folder nosuch does not exist, so opening x.csv fails.
        File unopenable = new File(new File(dir.getRoot(), "nosuch"), "x.csv");
        server.getEnqueuer("Switch").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { unopenable.getPath() });
        String first = new File(dir.getRoot(), "first.csv").getPath();
        // Events are skipped until the writer reports first.csv open again with Status 0; the
        // Close and failed Open before it are passed over.
        for (Tuple t = events.dequeue(1).get(0);; t = events.dequeue(1).get(0)) {
            if ("Open".equals(t.getString("Type")) && first.equals(t.getString("Object")) && t.getInt("Status") == 0) {
                break;
            }
        }
        rows.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "B", 2.0, "two" });
        server.drain();
        // Both rows under a single header are in first.csv, so going back to it kept the row
        // written before the failed switch.
        assertEquals("symbol,price,note" + NL + "A,1.0,one" + NL + "B,2.0,two" + NL, read("first.csv"));
    }

    @Test
    public void compressedFileIsWholeOnceClosed() throws Exception {
        server.getEnqueuer("Zipped").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "Z", 3.0, "z" });
        // Stopping the containers closes the compressed file, after which the gzip stream must
        // read to its end; containers are started again in finally so the after-hook has something
        // to stop.
        server.stopContainers();
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(dir.getRoot(), "out.csv.gz")))) {
            assertEquals("symbol,price,note" + NL + "Z,3.0,z" + NL, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            server.startContainers();
        }
    }

    @Test
    public void fileRollsAtMaxFileSize() throws Exception {
        // Seventy records of 1000 characters, each at least 1001 bytes with its line end, total
        // over 70,000 bytes, which passes the 65536 byte maximum once but not twice, so exactly
        // one rolled file is expected.
        char[] text = new char[1000];
        Arrays.fill(text, 'x');
        Enqueuer big = server.getEnqueuer("Big");
        for (int i = 0; i < 70; i++) {
            big.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { new String(text) });
        }
        server.drain();
        File[] rolled = dir.getRoot().listFiles((d, name) -> name.startsWith("roll.csv."));
        assertEquals(1, rolled.length);
        // the next record is estimated from the schema, where a string counts as empty: the rolled file passes
        // the maximum by less than one record
        assertTrue(rolled[0].length() >= 65536 && rolled[0].length() < 65536 + 1001);
        // The current roll.csv begins with the header s and then the records written after the
        // roll.
        assertTrue(read("roll.csv").startsWith("s" + NL + "xxx"));
        // Both files together hold the 70 records plus one header each; split drops the trailing
        // empty string.
        assertEquals(70 + 2, (read(rolled[0].getName()) + read("roll.csv")).split(NL).length);
    }

    @Test
    public void timestampIsPrepended() throws Exception {
        server.getEnqueuer("Stamped").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, "x" });
        server.drain();
        String[] lines = read("stamped.csv").split(NL);
        assertEquals("Timestamp,symbol,price,note", lines[0]);
        // The added Timestamp column comes first and, as matched here, is written as four digits.
        assertTrue(lines[1], lines[1].matches("\\d{4},IBM,10\\.5,x"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // A valid FileName goes into the later cases so only the property under test is wrong.
        String file = "<param name=\"FileName\" value=\"" + new File(dir.getRoot(), "one.csv").getPath() + "\"/>";
        assertTrue(TestApps.loadFails(server, "CSVWriterOne.sbapp", dir.getRoot(), "nofile", "PARAMS", "")
                .contains("File Name must be specified when Start Control Port is disabled"));
        // 1000 is neither zero nor above 65535.
        assertTrue(TestApps.loadFails(server, "CSVWriterOne.sbapp", dir.getRoot(), "size", "PARAMS",
                file + "<param name=\"MaxFileSize\" value=\"1000\"/>")
                .contains("Max File Size must be zero (no roll) or greater than 65535"));
        assertTrue(TestApps.loadFails(server, "CSVWriterOne.sbapp", dir.getRoot(), "quote", "PARAMS",
                file + "<param name=\"StringQuoteCharacter\" value=\"''\"/>")
                .contains("String Quote Character must be a single character"));
        assertTrue(TestApps.loadFails(server, "CSVWriterOne.sbapp", dir.getRoot(), "roll", "PARAMS",
                file + "<param name=\"MaxRollSecs\" value=\"10\"/><param name=\"RollPeriod\" value=\"Daily\"/>")
                .contains("Max Roll Seconds and Role Period are mutually exclusive"));
    }
}

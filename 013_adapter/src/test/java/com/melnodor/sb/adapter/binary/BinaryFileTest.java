/*
 * Tests the binary file writer and reader operators of BinaryFile.sbapp in one embedded server
 * shared by the whole class. The application is loaded once, with its folder token set to a
 * class-wide temporary folder. Containers start before each test and stop after it, so each test's
 * writers open their files afresh. Writers are fed the three rows through enqueue. replay hands a
 * file name to the reader and returns its Open and Close events, and the replayed tuples come out
 * on Replayed. Typecheck failures are loaded into extra containers through TestApps.loadFails.
 */
package com.melnodor.sb.adapter.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.Expecter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.melnodor.sb.util.SBBinaryInputStream;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Binary File Writer and Reader in BinaryFile.sbapp: tuples written are replayed in order; compressed and
 * rolled files; a file of another schema; typecheck errors.
 */
public class BinaryFileTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * A timestamp of 1500 ms, shared by the rows and the roll test.
     */
    private static final Timestamp T = Timestamp.msecs(Timestamp.TIMESTAMP, 1500);

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "BinaryFile.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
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

    /**
     * The middle row has a null string and a null timestamp, so the tests also check that nulls
     * survive writing and reading.
     */
    private static Object[][] rows() {
        return new Object[][] { { 1, "one", T }, { 2, null, null }, { 3, "three", T } };
    }

    private static void enqueue(String stream) throws Exception {
        Enqueuer in = server.getEnqueuer(stream);
        for (Object[] row : rows()) {
            in.enqueue(ObjectArrayTupleMaker.MAKER, row);
        }
    }

    /**
     * Only the reader's event stream is returned; the replayed tuples stay on Replayed for the
     * caller to check.
     */
    private static List<Tuple> replay(File file, int eventCount) throws Exception {
        Dequeuer events = server.getDequeuer("ReadEvents");
        server.getEnqueuer("ReadFiles").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { file.getPath() });
        return events.dequeue(eventCount);
    }

    @Test
    public void writtenTuplesAreReplayedInOrder() throws Exception {
        enqueue("In");
        // drain waits until the writer has taken all three tuples before the file is read.
        server.drain();

        List<Tuple> events = replay(new File(dir.getRoot(), "out.bin"), 2);
        new Expecter(server.getDequeuer("Replayed")).expect(ObjectArrayTupleMaker.MAKER, Arrays.asList(rows()));
        assertEquals("Open", events.get(0).getString("Type"));
        assertEquals("Close", events.get(1).getString("Type"));
        // The Close status of 3 equals the number of rows written, compared with 0 for the file of
        // another schema.
        assertEquals(3, events.get(1).getInt("Status"));
    }

    @Test
    public void compressedFileHoldsTheTuplesOnceClosed() throws Exception {
        enqueue("Zipped");
        // Stopping the containers closes the compressed file, so it is complete before it is read.
        // The containers are restarted in finally because the @After method stops them again.
        server.stopContainers();
        try {
            SBBinaryInputStream in = new SBBinaryInputStream(new File(dir.getRoot(), "out.bin.gz").getPath());
            for (Object[] row : rows()) {
                Tuple t = in.readTuple();
                assertEquals(row[0], t.getInt("i"));
                assertEquals(row[1], t.isNull("s") ? null : t.getString("s"));
            }
            // After the three rows, readTuple returns null at the end of the file.
            assertNull(in.readTuple());
            in.close();
        } finally {
            server.startContainers();
        }
    }

    @Test
    public void filesRollAtMaxFileSize() throws Exception {
        // Each record carries a 1000-character string, so it is a little over 1 KB, and the 100
        // records come to roughly 100 KB.
        char[] text = new char[1000];
        Arrays.fill(text, 'x');
        Enqueuer rolled = server.getEnqueuer("Rolled");
        for (int i = 0; i < 100; i++) {
            rolled.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { i, new String(text), T });
        }
        server.drain();
        // every start opens the next indexed file; the 100 records (about 1 KB each) fill two of them
        int withRecords = 0;
        for (File f : dir.getRoot().listFiles((d, name) -> name.matches("roll\\.bin\\.\\d{6}"))) {
            // No rolled file may exceed 64 KB by more than one record's size.
            assertTrue(f.getName() + " " + f.length(), f.length() < 65536 + 1024);
            // Files of 1 KB or less are counted as empty, since each start of the containers opens
            // a further indexed file.
            if (f.length() > 1024) {
                withRecords++;
            }
        }
        assertEquals(2, withRecords);
        // Only indexed names such as roll.bin.000001 are written, never the bare name.
        assertFalse(new File(dir.getRoot(), "roll.bin").exists());
    }

    @Test
    public void fileOfAnotherSchemaIsNotReplayed() throws Exception {
        server.getEnqueuer("Other").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "x" });
        server.drain();
        List<Tuple> events = replay(new File(dir.getRoot(), "other.bin"), 2);
        assertEquals("Close", events.get(1).getString("Type"));
        // A file written with another schema is opened and closed with status 0, and no tuple
        // reaches Replayed within 300 ms.
        assertEquals(0, events.get(1).getInt("Status"));
        new Expecter(server.getDequeuer("Replayed")).expectNothing(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String root = dir.getRoot().getAbsolutePath();
        // An empty existing file gives the reader a FileName that points at a real file, so only
        // the property under test is wrong.
        File existing = TestApps.write(dir.getRoot(), "existing.bin", "");
        String goodWriter = "<param name=\"FileName\" value=\"" + root + "/w.bin\"/>";
        String goodReader = "<param name=\"FileName\" value=\"" + existing.getPath() + "\"/>";
        // Each case loads into its own container name, so the failed loads do not touch the
        // default container. The application file written for each case is named
        // container-resource and so differs too.
        assertTrue(TestApps.loadFails(server, "BinaryFileOne.sbapp", dir.getRoot(), "nofile", "WRITER",
                "<param name=\"FileName\" value=\"\"/>",
                "READER", goodReader).contains("No File Name specified"));
        // A MaxFileSize of 1000 is refused, since only 0 or more than 65535 is allowed.
        assertTrue(TestApps.loadFails(server, "BinaryFileOne.sbapp", dir.getRoot(), "size", "WRITER",
                goodWriter + "<param name=\"MaxFileSize\" value=\"1000\"/>", "READER", goodReader)
                .contains("Max File Size must be zero (no roll) or greater than 65535"));
        assertTrue(TestApps.loadFails(server, "BinaryFileOne.sbapp", dir.getRoot(), "noread", "WRITER", goodWriter,
                "READER", "").contains("File Name property must be specified"));
        assertTrue(TestApps.loadFails(server, "BinaryFileOne.sbapp", dir.getRoot(), "period", "WRITER", goodWriter,
                "READER", goodReader + "<param name=\"Period\" value=\"-1\"/>")
                .contains("Period property must be non-negative"));
    }
}

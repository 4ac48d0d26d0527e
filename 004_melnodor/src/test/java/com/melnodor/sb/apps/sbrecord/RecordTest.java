/*
 * Tests the recorder, which writes what is enqueued on a server's input streams to files. The
 * first test runs Record on its own thread and enqueues two tuples through a second client. It
 * polls until the CSV file has both lines, then calls stop and joins the thread. The second test
 * checks that a refused connection and a missing output directory both fail in the constructor.
 */
package com.melnodor.sb.apps.sbrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.apps.ToolServer;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbrecord's recorder against a server whose one input stream is In (symbol, price, qty).
 */
public class RecordTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    private static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        uri = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void everyInputStreamIsRecordedToACsvFileWithItsSimulationFile() throws Exception {
        File dir = tmp.newFolder();
        // Record writes under the name r1 into a new empty folder, so the folder's final contents
        // are exactly what it produced.
        final Record record = new Record(new StreamBaseClient(uri), "r1", dir.getPath());
        Thread recording = new Thread() {
            @Override
            public void run() {
                try {
                    record.run();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        recording.start();
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            for (Object[] v : new Object[][] { { "IBM", 20.0, 3 }, { "MSFT", 12.5, 2 } }) {
                // The tuple is built from the server's schema for In so the field types match, and
                // the Object values are cast to what each setter takes.
                Tuple t = client.getStreamProperties("In").getSchema().createTuple();
                t.setString("symbol", (String) v[0]);
                t.setDouble("price", (Double) v[1]);
                t.setInt("qty", (Integer) v[2]);
                client.enqueue("In", t);
            }
        }
        File csv = new File(dir, "r1-In.csv");
        // Waits up to about 30 s for both lines to be written.
        for (int i = 0; i < 300 && (!csv.exists() || Files.readAllLines(csv.toPath()).size() < 2); i++) {
            Thread.sleep(100);
        }
        // stop makes run return, so the join below ends and the thread can be checked as finished.
        record.stop();
        recording.join(30000);
        assertFalse(recording.isAlive());

        List<String> lines = Files.readAllLines(csv.toPath());
        // The first column is a time offset, 0.0 for the first tuple and a decimal number for the
        // second, followed by symbol, price and qty.
        assertEquals("0.0,IBM,20.0,3", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches("\\d+\\.\\d+,MSFT,12\\.5,2"));
        String sbrec = new String(Files.readAllBytes(new File(dir, "r1.sbrec").toPath()));
        // The .sbrec file maps stream In to its CSV file and qty to column 4, after the time,
        // symbol and price columns.
        assertTrue(sbrec, sbrec.contains("<stream name=\"In\" trace-file=\"r1-In.csv\">")
            && sbrec.contains("<field name=\"qty\"> <trace column=\"4\"/> </field>"));
        // Only the CSV file and the .sbrec file exist, as In is the server's one input stream.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void anUnreachableServerOrAMissingDirectoryStopsTheRecording() throws Exception {
        int closed;
        // A port that was free and is closed again has no listener, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            new Record(new StreamBaseURI("localhost", closed), "r2", tmp.getRoot().getPath());
            fail();
        } catch (StreamBaseException e) {
            assertTrue(e.toString(), e.toString().contains("Connection refused"));
        }
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            // The folder does not exist, so the constructor fails with an IOException whose
            // message names r3.sbrec.
            new Record(client, "r3", new File(tmp.getRoot(), "missing").getPath());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("r3.sbrec"));
        }
    }
}

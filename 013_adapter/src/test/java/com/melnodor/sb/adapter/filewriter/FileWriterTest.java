/*
 * Drives a file writer application through its Commands stream, whose tuples carry a command, a
 * file name, a create mode and a compression, and its Data stream, whose first field is written as
 * a line. Each command used here answers on Status with an Open, Close, Flush or Rejected record,
 * which nextStatus consumes in order, so each test must take the records its commands produce. The
 * Rows stream writes whole tuples to a default file from the writer's own thread. Files are read
 * back through GetInputStream so compressed output can be compared as text.
 */
package com.melnodor.sb.adapter.filewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File Writer in FileWriter.sbapp: a field written to the file a command opens (each compression, append,
 * fail), whole tuples to the default file; rejected commands; typecheck errors.
 */
public class FileWriterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    private static final String NL = System.getProperty("line.separator");
    private Dequeuer status;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "FileWriter.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
        // The Status dequeuer is taken anew after containers start, before any command of the test
        // is sent.
        status = server.getDequeuer("Status");
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    private void command(String command, File file, String createMode, String compression) throws Exception {
        // A null file gives a null file name field, as Close, Flush and the rejected commands use.
        server.getEnqueuer("Commands").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { command, file == null ? null : file.getPath(), createMode, compression });
    }

    private Tuple nextStatus(String action) throws Exception {
        Tuple t = status.dequeue(1).get(0);
        // The whole record is the failure message, so an unexpected Rejected shows its Message.
        assertEquals(t.toString(), action, t.getString("Action"));
        return t;
    }

    /** Opens the file, writes the lines and closes it. */
    private void write(File file, String createMode, String compression, String... lines) throws Exception {
        command("Open", file, createMode, compression);
        // The Open is confirmed before data is sent, so the lines go to this file.
        nextStatus("Open");
        for (String line : lines) {
            server.getEnqueuer("Data").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { line, 1 });
        }
        // Draining before Close makes sure every line has been handled before the file is closed.
        server.drain();
        command("Close", null, null, null);
        // The Close record names the file that was open.
        assertEquals(file.getPath(), nextStatus("Close").getString("Object"));
    }

    private static String read(File file) throws Exception {
        try (InputStream in = GetInputStream.getCompressedOrNot(new FileInputStream(file), file.getName())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void fieldIsWrittenToTheFileACommandOpens() throws Exception {
        File f = new File(dir.getRoot(), "plain.txt");
        write(f, "Overwrite", "None", "x", "y");
        // Each Data tuple adds its first field and a line separator; the second field does not
        // appear.
        assertEquals("x" + NL + "y" + NL, read(f));
    }

    @Test
    public void eachCompressionIsReadBack() throws Exception {
        // Each pair gives a compression and a file name; the single line written is the
        // compression name, so every file holds different text.
        for (String[] c : new String[][] { { "GZip", "g.txt.gz" }, { "BZip2", "b.txt.bz2" }, { "Zip", "z.txt.zip" } }) {
            File f = new File(dir.getRoot(), c[1]);
            write(f, "Overwrite", c[0], c[0]);
            assertEquals(c[0] + NL, read(f));
        }
    }

    @Test
    public void compressedFileLeftOpenIsWholeAfterAStop() throws Exception {
        File f = new File(dir.getRoot(), "open.txt.gz");
        command("Open", f, "Overwrite", "GZip");
        nextStatus("Open");
        server.getEnqueuer("Data").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "kept", 1 });
        // Flush is confirmed before the containers stop, and the stop must leave the gzip file
        // readable to its end; containers are started again in finally for the after-hook.
        command("Flush", null, null, null);
        nextStatus("Flush");
        server.stopContainers();
        try {
            assertEquals("kept" + NL, read(f));
        } finally {
            server.startContainers();
        }
    }

    @Test
    public void appendKeepsWhatTheFileHeld() throws Exception {
        // The file already holds old and a line separator, which Append must keep ahead of new.
        File f = TestApps.write(dir.getRoot(), "append.txt", "old" + NL);
        write(f, "Append", "None", "new");
        assertEquals("old" + NL + "new" + NL, read(f));
    }

    @Test
    public void failModeRejectsAnExistingFile() throws Exception {
        File f = TestApps.write(dir.getRoot(), "exists.txt", "kept");
        command("Open", f, "Fail", "None");
        assertEquals("File '" + f.getPath() + "' already exists", nextStatus("Rejected").getString("Message"));
        // The rejected open leaves the existing content untouched.
        assertEquals("kept", read(f));
    }

    @Test
    public void badCommandsAreRejected() throws Exception {
        command("Jump", null, null, null);
        assertEquals("Command field must have a value of 'Open', 'Close', or 'Flush'", nextStatus("Rejected").getString("Message"));
        command("Open", null, null, null);
        assertEquals("Filename must be specified when performing a Open command", nextStatus("Rejected").getString("Message"));
        // Zip allows only Overwrite, so Append is rejected.
        command("Open", new File(dir.getRoot(), "z.zip"), "Append", "Zip");
        assertEquals("File create mode must be 'Overwrite' when compression is set to 'Zip'",
                nextStatus("Rejected").getString("Message"));
    }

    @Test
    public void wholeTuplesGoToTheDefaultFile() throws Exception {
        server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "a b", 7 });
        // the writer writes on its own thread
        File whole = new File(dir.getRoot(), "whole.txt");
        // Polls every 50 ms for up to 20 seconds until whole.txt holds the line, since the write
        // is not tied to the enqueue; the assertion after the loop then fails the test if time ran
        // out. The whole tuple is written as its fields joined by a comma.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(whole.exists() && read(whole).equals("a b,7" + NL));) {
            Thread.sleep(50);
        }
        assertEquals("a b,7" + NL, read(whole));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String file = new File(dir.getRoot(), "one.txt").getPath();
        assertTrue(TestApps.loadFails(server, "FileWriterOne.sbapp", dir.getRoot(), "nofile", "PARAMS", "")
                .contains("A Default File Name must be specified when the Control Port is disabled"));
        // A valid defaultFileName is given so only dataField or fileCompression is wrong in these
        // cases.
        assertTrue(TestApps.loadFails(server, "FileWriterOne.sbapp", dir.getRoot(), "field", "PARAMS",
                "<param name=\"defaultFileName\" value=\"" + file + "\"/><param name=\"dataField\" value=\"nope\"/>")
                .contains("The field nope cannot be found in the data input schema"));
        assertTrue(TestApps.loadFails(server, "FileWriterOne.sbapp", dir.getRoot(), "zip", "PARAMS",
                "<param name=\"defaultFileName\" value=\"" + file + "\"/><param name=\"fileCompression\" value=\"Zip\"/>")
                .contains("File create mode must be overwrite when compression is set to zip"));
    }
}

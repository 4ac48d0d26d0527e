/*
 * Drives a file reader application by enqueuing file or folder paths on Read, ReadLines and
 * ReadBlob, and checks the tuples on Contents, LineContents, BlobContents and StartupContents
 * along with the Starting, Finished and Error records on Status. startup.txt is written before the
 * application loads so its default file can be read when containers start, which happens before
 * every test. Helpers write gzip files into the temporary folder and enqueue a path. The last test
 * loads a one-operator application with bad properties for each typecheck message.
 */
package com.melnodor.sb.adapter.filereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Expecter;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File Reader in FileReader.sbapp: whole files, compressed files, folders by pattern, one tuple a line, blobs,
 * the default file at startup; a missing file; typecheck errors.
 */
public class FileReaderTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // Written before loading because the default file is read at startup;
        // defaultFileIsReadAtStartup expects its content.
        TestApps.write(dir.getRoot(), "startup.txt", "started\n");
        TestApps.load(server, "FileReader.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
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

    private static File gzip(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        // Closing the stream in try-with-resources finishes the gzip data before the file is
        // returned.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void read(String stream, File file) throws Exception {
        server.getEnqueuer(stream).enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { file.getPath() });
    }

    @Test
    public void wholeFileBecomesOneTupleBetweenStartingAndFinished() throws Exception {
        File f = TestApps.write(dir.getRoot(), "whole.txt", "line1\nline2\n");
        Dequeuer status = server.getDequeuer("Status");
        read("Read", f);
        // A whole file is one tuple of path and text; in the expected text each line ends with |
        // rather than a newline.
        new Expecter(server.getDequeuer("Contents")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { f.getPath(), "line1|line2|" });
        // Status first reports Starting, then Finished, whose Object is the path and whose
        // InputTuple is the enqueued request.
        List<Tuple> st = status.dequeue(2);
        assertEquals("Starting", st.get(0).getString("Action"));
        assertEquals("Finished", st.get(1).getString("Action"));
        assertEquals(f.getPath(), st.get(1).getString("Object"));
        assertEquals(f.getPath(), st.get(1).getTuple("InputTuple").getString("FileName"));
    }

    @Test
    public void compressedFileIsDecompressed() throws Exception {
        File f = gzip("zipped.txt.gz", "a\nb\n");
        read("Read", f);
        // The .gz file arrives decompressed, in the same | form as a plain file.
        new Expecter(server.getDequeuer("Contents")).expect(ObjectArrayTupleMaker.MAKER, new Object[] { f.getPath(), "a|b|" });
    }

    @Test
    public void folderIsReadByPatternWithSubFolders() throws Exception {
        // The folder holds x.txt, skipped.log and sub/y.txt; only the two .txt files, including
        // the one in the subfolder, are expected, in any order.
        File folder = dir.newFolder("folder");
        File x = TestApps.write(folder, "x.txt", "x");
        TestApps.write(folder, "skipped.log", "no");
        File sub = new File(folder, "sub");
        sub.mkdir();
        File y = TestApps.write(sub, "y.txt", "y");
        read("Read", folder);
        new Expecter(server.getDequeuer("Contents")).expectUnordered(ObjectArrayTupleMaker.MAKER,
                new Object[] { x.getPath(), "x|" }, new Object[] { y.getPath(), "y|" });
    }

    @Test
    public void missingFileIsAnErrorStatus() throws Exception {
        File missing = new File(dir.getRoot(), "missing.txt");
        Dequeuer status = server.getDequeuer("Status");
        read("Read", missing);
        List<Tuple> st = status.dequeue(2);
        assertEquals("Starting", st.get(0).getString("Action"));
        assertEquals("Error", st.get(1).getString("Action"));
        // A missing file still gets Starting, then Error with a message that begins with the
        // quoted path.
        assertTrue(st.get(1).getString("Message").startsWith("Error reading file '" + missing.getPath() + "'"));
    }

    @Test
    public void oneTupleALine() throws Exception {
        File f = TestApps.write(dir.getRoot(), "lines.txt", "a\nb\n");
        read("ReadLines", f);
        // Each line is its own tuple, with the line end removed.
        new Expecter(server.getDequeuer("LineContents")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { f.getPath(), "a" }, new Object[] { f.getPath(), "b" });
    }

    @Test
    public void blobKeepsCompressedBytes() throws Exception {
        File f = gzip("blob.gz", "blob");
        read("ReadBlob", f);
        Tuple t = server.getDequeuer("BlobContents").dequeue(1).get(0);
        // The blob holds the file's bytes as stored, still gzip-compressed despite the .gz name.
        assertArrayEquals(Files.readAllBytes(f.toPath()), t.getBlobBuffer("FileContents").copyBytes());
    }

    @Test
    public void defaultFileIsReadAtStartup() throws Exception {
        // Read from startup.txt as containers started; the text is started with no line end.
        new Expecter(server.getDequeuer("StartupContents")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { new File(dir.getRoot(), "startup.txt").getPath(), "started" });
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        assertTrue(TestApps.loadFails(server, "FileReaderOne.sbapp", dir.getRoot(), "nodefault", "PARAMS", "")
                .contains("A Default File Name must be specified when the Control Port is disabled"));
        String file = new File(dir.getRoot(), "startup.txt").getPath();
        // With a default file but no startup read, the disabled control port is still an error.
        assertTrue(TestApps.loadFails(server, "FileReaderOne.sbapp", dir.getRoot(), "nostartup", "PARAMS",
                "<param name=\"defaultFileName\" value=\"" + file + "\"/>")
                .contains("The Default File must be read at startup when the Control Port is disabled"));
        // readAsResource false makes the path be checked on disk, and the .no suffix names a file
        // that does not exist.
        assertTrue(TestApps.loadFails(server, "FileReaderOne.sbapp", dir.getRoot(), "nofile", "PARAMS",
                "<param name=\"defaultFileName\" value=\"" + file + ".no\"/><param name=\"readDefaultFileAtStartup\" value=\"true\"/>"
                        + "<param name=\"readAsResource\" value=\"false\"/>")
                .contains("File or folder " + file + ".no does not exist"));
    }
}

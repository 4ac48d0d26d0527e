/*
 * Tests the XML File Writer on one embedded server, loaded once with DIR set to the temporary
 * folder so that every output file is written there. Each test enqueues tuples and calls drain()
 * before reading the files, which makes the assertions wait until the writer has handled all of
 * them. The typecheck test loads XMLFileWriterOne.sbapp with one bad property or field per case
 * and checks the returned message.
 */
package com.melnodor.sb.adapter.xmlfilewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML File Writer in XMLFileWriter.sbapp: tuples as escaped XML elements, rolling at the maximum size;
 * typecheck errors.
 */
public class XMLFileWriterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * The expected text is built with the platform line separator, since each element is written
     * on its own line.
     */
    private static final String NL = System.getProperty("line.separator");

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "XMLFileWriter.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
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

    @Test
    public void tuplesBecomeEscapedXmlElements() throws Exception {
        // The characters <, & and > in the first name have to come out as &lt;, &amp; and &gt;.
        server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "<a&b>", 1, true },
                new Object[] { "plain", 2, false });
        server.drain();
        // Each tuple becomes a <tuple> element with one child per field, named after that field;
        // the file is read as US-ASCII.
        assertEquals("<tuple>" + NL + "<name>&lt;a&amp;b&gt;</name>" + NL + "<n>1</n>" + NL + "<ok>true</ok>" + NL
                + "</tuple>" + NL + "<tuple>" + NL + "<name>plain</name>" + NL + "<n>2</n>" + NL + "<ok>false</ok>" + NL
                + "</tuple>" + NL,
                new String(Files.readAllBytes(new File(dir.getRoot(), "out.xml").toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void fileRollsAtMaxFileSize() throws Exception {
        // Seventy tuples of 1000 characters each make 70,000 bytes of field text before any
        // markup, which is more than the 65,536 the rolled file is checked against, so exactly one
        // roll is expected.
        char[] text = new char[1000];
        Arrays.fill(text, 'x');
        Enqueuer big = server.getEnqueuer("Big");
        for (int i = 0; i < 70; i++) {
            big.enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { new String(text) });
        }
        server.drain();
        // Rolled files take the name roll.xml plus a suffix, while roll.xml itself keeps the rest
        // of the output and so must be non-empty.
        File[] rolled = dir.getRoot().listFiles((d, name) -> name.startsWith("roll.xml."));
        assertEquals(1, rolled.length);
        assertTrue(rolled[0].length() < 65536);
        assertTrue(new File(dir.getRoot(), "roll.xml").length() > 0);
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String file = "<param name=\"FileName\" value=\"" + new File(dir.getRoot(), "one.xml").getPath() + "\"/>";
        String intField = "<field name=\"i\" type=\"int\"/>";
        // A MaxFileSize of 1000 is below the minimum of 65,536.
        assertTrue(TestApps.loadFails(server, "XMLFileWriterOne.sbapp", dir.getRoot(), "size", "FIELD", intField,
                "PARAMS", file + "<param name=\"MaxFileSize\" value=\"1000\"/>")
                .contains("Max File Size must be at least 65536 bytes"));
        // A list field is rejected even when its element type is int.
        assertTrue(TestApps.loadFails(server, "XMLFileWriterOne.sbapp", dir.getRoot(), "list", "FIELD",
                "<field name=\"l\" type=\"list\"><element-type type=\"int\"/></field>", "PARAMS", file)
                .contains("Input port 1 field 'l' uses an unsupported data type for this adapter: 'list'"));
        // A negative FlushInterval is rejected at typecheck.
        assertTrue(TestApps.loadFails(server, "XMLFileWriterOne.sbapp", dir.getRoot(), "flush", "FIELD", intField,
                "PARAMS", file + "<param name=\"FlushInterval\" value=\"-1\"/>")
                .contains("Flush Interval cannont be negative"));
    }
}

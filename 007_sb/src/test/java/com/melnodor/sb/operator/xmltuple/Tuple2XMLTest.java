/*
 * Runs Tuple2XML's main in a separate JVM with this test's class path, with stdout and stderr
 * written together to a temporary file. The test then checks the exit code, the XML it printed
 * with special characters escaped, and a message about sending downstream.
 */
package com.melnodor.sb.operator.xmltuple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tuple2XML.main's self-test (in a JVM of its own): a nested tuple with attributes, a blob,
 * lists and XML special characters is converted to XML and passed through.
 */
public class Tuple2XMLTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theSelfTestConvertsItsTuple() throws Exception {
        File out = tmp.newFile();
        // The java binary under java.home is used, so the child runs on the same JVM as the test.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), Tuple2XML.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
        // waitFor returns false if the child has not exited within 60 seconds, which fails the
        // test instead of hanging it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The whole log is the assertion message, so a failure shows the child's output.
        assertEquals(log, 0, p.exitValue());
        // Less-than and greater-than in both attributes and text come out as &lt; and &gt;.
        assertTrue(log, log.contains("<Top top-attr1=\"&lt;top-attr-value1&gt;\">&lt;Top element value&gt;"
            + "<MyBlob>&lt;This is a big big blob&gt;</MyBlob><MyInt>123</MyInt><MyString>&lt;abc&gt;</MyString><MyTimestamp>"));
        assertTrue(log, log.contains("<MyIntList>1</MyIntList><MyIntList>2</MyIntList><MyIntList>3</MyIntList>"
            + "<MyStringList>&lt;s1&gt;</MyStringList><MyStringList>&lt;s2&gt;</MyStringList><MyStringList>&lt;s3&gt;</MyStringList></Top>"));
        assertTrue(log, log.contains("Sending tuple on port 1 downstream"));
        // Any exception printed fails the test, even when the exit code is 0.
        assertTrue(log, !log.contains("Exception"));
    }
}

package com.melnodor.sb.adapter.ibmwebspheremq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.stubs.ibmmq.MQStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debug main() runs of IBM MQ Output and Input, each in a JVM of its own, pointed by -Dibmmq.host and
 * -Dibmmq.port at a stand-in of their queue manager QM_sb_ibm_mq on this machine: the output puts one message on the
 * queue "default", the input reads a message from it.
 */
public class MainProgramsTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static Process start(Class<?> main, int port, File out) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Dibmmq.host=127.0.0.1", "-Dibmmq.port=" + port,
                main.getName()).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
    }

    @Test
    public void mainsPutAndReadOnThisMachine() throws Exception {
        try (MQStandIn mq = new MQStandIn("QM_sb_ibm_mq").start()) {
            mq.defineQueue("default");
            Process output = start(IBMWebSphereMQOutput.class, mq.getPort(), dir.newFile("output.out"));
            assertTrue(output.waitFor(60, TimeUnit.SECONDS));
            assertEquals("abc", mq.get("default", 0).getText());

            mq.put("default", new MQStandIn.Message("for the input main"));
            File log = dir.newFile("input.out");
            Process input = start(IBMWebSphereMQInput.class, mq.getPort(), log);
            try {
                for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1)
                        .contains("__Payload=\"for the input main\""); i++) {
                    Thread.sleep(100);
                }
                assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1)
                        .contains("__Payload=\"for the input main\""));
                assertEquals(0, mq.depth("default"));
            } finally {
                input.destroyForcibly();
                input.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }
}

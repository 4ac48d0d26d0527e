/*
 * Runs each adapter's command-line connection test and the skeleton printer against one embedded
 * broker that the whole class shares. Setup copies connections.xml into a temporary file and picks
 * a port with no listener. run() then starts each main class in a child JVM, passing the broker
 * URL and that refused URL as system properties, so values written wholly ${jms.test.url} or
 * ${jms.test.refusedUrl} in the copied file resolve in the child. Each check asserts both an
 * expected output substring and the exit code. The skeleton tests instead call
 * DisplaySkeleton.main in this JVM, swapping System.out or System.err and restoring it in finally.
 */
package com.melnodor.sb.adapter.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.jms.common.DisplaySkeleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line programs: {@code --test-connection <server> <config file>} of the readers, writers,
 * consumers and producers, and DisplaySkeleton; each runs from its main() in a JVM of its own, pointed at
 * the test broker.
 */
public class ConnectionTestAndSkeletonTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Broker broker;
    private static String config;
    /**
     * Port of a socket that was bound and then closed during setup, so nothing listens there when
     * the children connect.
     */
    private static String refusedUrl;

    @BeforeClass
    public static void start() throws Exception {
        broker = new Broker();
        File f = tmp.newFile("connections.xml");
        // The resource is copied byte for byte, without Broker.text's substitution, so
        // placeholders are left for the child JVM to resolve from its -D properties.
        try (java.io.InputStream in = Broker.class.getResourceAsStream("connections.xml")) {
            Files.write(f.toPath(), in.readAllBytes());
        }
        config = f.getPath();
        try (ServerSocket s = new ServerSocket(0)) {
            refusedUrl = "tcp://127.0.0.1:" + s.getLocalPort();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopping the broker also clears jms.test.url in this JVM.
        broker.close();
    }

    /** Runs main of the class with args; returns the exit code and the output (stdout and stderr). */
    private static Object[] run(String mainClass, String... args) throws Exception {
        // The child runs with this JVM's java binary and class path, so it sees the same adapter
        // classes and test resources.
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-D" + Broker.URL_PROPERTY + "=" + broker.url, "-Djms.test.refusedUrl=" + refusedUrl, mainClass));
        cmd.addAll(java.util.Arrays.asList(args));
        // Stderr is merged into stdout, and all output is read before waitFor, so a child that
        // fills the pipe cannot block waiting for a reader.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { p.waitFor(), out };
    }

    private static void assertRun(int exitCode, String expected, String mainClass, String... args) throws Exception {
        Object[] r = run(mainClass, args);
        // The child's output is the failure message of both asserts, so a failing run shows what
        // the child printed.
        assertTrue((String) r[1], ((String) r[1]).contains(expected));
        assertEquals((String) r[1], exitCode, r[0]);
    }

    @Test
    public void legacyReaderAndWriterConnect() throws Exception {
        assertRun(0, "Connection to JMS server 'direct' was successful!",
                "com.melnodor.sb.adapter.jms.enqueue.JMSReader", "--test-connection", "direct", config);
        assertRun(0, "Connection to JMS server 'jndi' was successful!",
                "com.melnodor.sb.adapter.jms.dequeue.JMSWriter", "--test-connection", "jndi", config);
    }

    @Test
    public void consumerAndProducerConnect() throws Exception {
        assertRun(0, "Connection to JMS server 'direct' was successful!",
                "com.melnodor.sb.adapter.jms2.JMSConsumer", "--test-connection", "direct", config);
        assertRun(0, "Connection to JMS server 'jndi' was successful!",
                "com.melnodor.sb.adapter.jms2.JMSProducer", "--test-connection", "jndi", config);
    }

    @Test
    public void failedConnectionsExitWithOne() throws Exception {
        // the EMS programs accept only a provider whose connections are com.tibco.tibjms. classes
        assertRun(1, "Wrong JMS provider", "com.melnodor.sb.adapter.jms.dequeue.EMSWriter", "--test-connection", "direct", config);
        assertRun(1, "was unsuccessful", "com.melnodor.sb.adapter.jms2.EMSProducer", "--test-connection", "direct", config);
        assertRun(1, "was unsuccessful", "com.melnodor.sb.adapter.jms.enqueue.JMSReader", "--test-connection", "refused", config);
        assertRun(1, "Could not find JMS destination noSuchQueue in JNDI",
                "com.melnodor.sb.adapter.jms.enqueue.JMSReader", "--test-connection", "jndiMissing", config);
        assertRun(1, "was unsuccessful", "com.melnodor.sb.adapter.jms.dequeue.JMSWriter", "--test-connection", "noSuchServer", config);
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        assertRun(255, "Unrecognized option --test", "com.melnodor.sb.adapter.jms.enqueue.JMSReader", "--test", "direct", config);
        // With no configuration file argument the consumer is expected to exit 0. The empty
        // expected text is contained in any output, so only the exit code is checked here.
        assertRun(0, "", "com.melnodor.sb.adapter.jms2.JMSConsumer", "--test-connection", "direct");
    }

    @Test
    public void skeletonsAreConfigurationsTheReaderAndWriterRead() throws Exception {
        for (String kind : new String[] { "reader", "writer" }) {
            String skeleton = skeleton(kind);
            assertTrue(skeleton, skeleton.startsWith("<?xml") && skeleton.contains("<sb-jms-adapter-config>"));
            File f = tmp.newFile(kind + ".sbconf");
            Files.write(f.toPath(), skeleton.replace("tcp://localhost:61616", broker.url).getBytes(StandardCharsets.UTF_8));
            assertRun(0, "Connection to JMS server 'server1' was successful!", kind.equals("reader")
                    ? "com.melnodor.sb.adapter.jms.enqueue.JMSReader" : "com.melnodor.sb.adapter.jms.dequeue.JMSWriter",
                    "--test-connection", "server1", f.getPath());
        }
    }

    @Test
    public void skeletonOfAnUnknownKindPrintsTheUsage() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true, "UTF-8"));
        try {
            // Unlike run(), main runs inside this JVM, and its usage text is read from the
            // captured error stream.
            DisplaySkeleton.main(new String[] { "other" });
        } finally {
            System.setErr(err);
        }
        String text = bytes.toString("UTF-8");
        assertTrue(text, text.contains("Invalid argument: 'other'") && text.contains("{reader|writer}"));
    }

    private static String skeleton(String kind) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            // The kind is passed in upper case, READER or WRITER, so the test also expects the
            // program to accept that case.
            DisplaySkeleton.main(new String[] { kind.toUpperCase() });
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }
}

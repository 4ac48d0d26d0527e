package com.melnodor.sb.feedsim.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.emf.common.util.URI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbfeedsim (a JVM of its own) against an embedded server running feeds.sbapp, whose output streams
 * copy its input streams: random, CSV (bzip2) and JDBC streams of .sbfs files, the default load,
 * the options, refused runs; and the runner's JMX bean controlling a simulation.
 */
public class SbfeedsimTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SBServerManager server;
    private static Dequeuer quotes;
    private static Dequeuer trades;
    private static Dequeuer rows;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(new String(resource("feeds.sbapp"), StandardCharsets.UTF_8), "default");
        server.startContainers();
        quotes = server.getDequeuer("QuotesOut");
        trades = server.getDequeuer("TradesOut");
        rows = server.getDequeuer("RowsOut");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
    }

    @Before
    public void drain() throws Exception {
        for (Dequeuer d : Arrays.asList(quotes, trades, rows)) {
            d.dequeue(-1, 200, TimeUnit.MILLISECONDS);
        }
    }

    /** -x scales the stream's rate (20/s, 100/s with -x 5) until --max-time; -q prints nothing. */
    @Test
    public void randomStreamRunsAtItsScaledRateUntilMaxTime() throws Exception {
        Run run = sbfeedsim("-q", "-x", "5", "--max-time", "2", file("quotes.sbfs").getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(run.output, 0, printed(run, "Quotes"));
        List<Tuple> got = quotes.dequeue(-1, 1, TimeUnit.SECONDS);
        assertTrue("tuples: " + got.size(), got.size() >= 100 && got.size() <= 400);
        for (Tuple t : got) {
            assertTrue(t.toString(), Arrays.asList("IBM", "MSFT").contains(t.getString("symbol")));
            assertTrue(t.toString(), t.getDouble("price") >= 10 && t.getDouble("price") <= 20);
            assertTrue(t.toString(), t.getInt("qty") >= 1 && t.getInt("qty") <= 5);
        }
    }

    /**
     * The default generation of a stream (random values for each field of the stream's schema);
     * --max-tuples ends the run at that count; without -q each tuple sent is printed.
     */
    @Test
    public void defaultGenerationUntilMaxTuplesPrintingEachTuple() throws Exception {
        Run run = sbfeedsim("-a", "--max-tuples", "30", file("plain.sbfs").getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(run.output, 30, printed(run, "Quotes"));
        List<Tuple> got = quotes.dequeue(30, 5, TimeUnit.SECONDS);
        assertEquals(30, got.size());
        for (Tuple t : got) {
            assertTrue(t.toString(), t.getString("symbol").matches("[A-Z]{4}"));
            assertTrue(t.toString(), t.getDouble("price") >= 0 && t.getDouble("price") <= 100);
        }
        assertEquals(0, quotes.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /** A DataFile stream replays a bzip2-compressed CSV file beside the .sbfs once, in order. */
    @Test
    public void csvStreamReplaysItsBzip2DataFile() throws Exception {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < 25; ++i) {
            csv.append(i).append(".5,").append(i % 2 == 0 ? "IBM" : "MSFT").append(',').append(100 + i).append('\n');
        }
        try (OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "trades.csv.bz2"))) {
            out.write('B');
            out.write('Z');
            try (CBZip2OutputStream bz = new CBZip2OutputStream(out)) {
                bz.write(csv.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        Run run = sbfeedsim("-q", file("trades.sbfs").getPath());
        assertEquals(run.output, 0, run.exitCode);
        List<Tuple> got = trades.dequeue(25, 5, TimeUnit.SECONDS);
        assertEquals(25, got.size());
        for (int i = 0; i < 25; ++i) {
            assertEquals(i + 0.5, got.get(i).getDouble("time"), 0);
            assertEquals(i % 2 == 0 ? "IBM" : "MSFT", got.get(i).getString("symbol"));
            assertEquals(100 + i, got.get(i).getDouble("price"), 0);
        }
        assertEquals(0, trades.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /** A JDBC stream sends the rows of its query (an H2 database file) once, in order. */
    @Test
    public void jdbcStreamSendsTheRowsOfItsQuery() throws Exception {
        String url = "jdbc:h2:" + new File(tmp.getRoot(), "rowsdb").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("CREATE TABLE rows (id INT, name VARCHAR(20), amount DOUBLE)");
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO rows VALUES (?, ?, ?)")) {
                for (int i = 1; i <= 15; ++i) {
                    insert.setInt(1, i);
                    insert.setString(2, "row" + i);
                    insert.setDouble(3, i * 1.25);
                    insert.executeUpdate();
                }
            }
        }
        Run run = sbfeedsim("-q", file("rows.sbfs", "@URI@", url).getPath());
        assertEquals(run.output, 0, run.exitCode);
        List<Tuple> got = rows.dequeue(15, 5, TimeUnit.SECONDS);
        assertEquals(15, got.size());
        for (int i = 1; i <= 15; ++i) {
            Tuple t = got.get(i - 1);
            assertEquals(i, t.getInt("id"));
            assertEquals("row" + i, t.getString("name"));
            assertEquals(i * 1.25, t.getDouble("amount"), 0);
        }
    }

    /** With no .sbfs file, -s names the streams of the default load; --max-tuples counts per stream. */
    @Test
    public void defaultLoadOnTheSelectedStreams() throws Exception {
        Run run = sbfeedsim("-q", "-x", "100", "-s", "Quotes", "--max-tuples", "5");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(5, quotes.dequeue(5, 5, TimeUnit.SECONDS).size());
        assertEquals(0, quotes.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
        assertEquals(0, trades.dequeue(-1, 0, TimeUnit.MILLISECONDS).size());
        assertEquals(0, rows.dequeue(-1, 0, TimeUnit.MILLISECONDS).size());
    }

    /** A stream whose rate method is as fast as possible, run with a speedup, sends until --max-tuples. */
    @Test
    public void asFastAsPossibleStreamWithASpeedup() throws Exception {
        Run run = sbfeedsim("-q", "-x", "5", "--max-tuples", "30", file("plain.sbfs",
                "dataRatePerSecond=", "dataGenRateMethod=\"AsFastAsPossible\" dataRatePerSecond=").getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(30, quotes.dequeue(30, 5, TimeUnit.SECONDS).size());
        assertEquals(0, quotes.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /** Bad options, -s with a file, a simulation that fits no stream (error), or a field the stream lacks (warning). */
    @Test
    public void refusedRuns() throws Exception {
        Run run = sbfeedsim("--max-tuples", "0");
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("--max-tuples must specify a positive value"));

        run = sbfeedsim("-s", "Quotes", file("quotes.sbfs").getPath());
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("Individual streams can not be set with a simulation file"));

        run = sbfeedsim(file("quotes.sbfs", "name=\"Quotes\"", "name=\"NoSuchStream\"").getPath());
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(run.output, run.output.contains("No specified streams exist at target application"));

        File extraField = file("quotes.sbfs", "name=\"qty\"", "name=\"size\"");
        run = sbfeedsim(extraField.getPath());
        assertEquals(run.output, 2, run.exitCode);
        assertTrue(run.output, run.output.contains("Field size doesn't exist in Stream Quotes"));
        assertEquals(0, quotes.dequeue(-1, 300, TimeUnit.MILLISECONDS).size());
    }

    /** The runner's MBean, as sbfeedsim registers it, pauses, resumes and stops a running simulation. */
    @Test
    public void jmxBeanControlsARunningSimulation() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        sbfeedsim.getDefault();
        ObjectName name = new ObjectName("StreamBase:type=Feed Simulations, name=simname");
        mbs.invoke(name, "InitSimulation", null, null);
        String[] string = { String.class.getName() };
        mbs.invoke(name, "SetStreambaseURIString", new Object[] { server.getURI().toString() }, string);
        mbs.invoke(name, "SetSimulationURIString",
                new Object[] { URI.createFileURI(file("quotes.sbfs").getAbsolutePath()).toString() }, string);
        mbs.invoke(name, "StartSimulation", null, null);
        try {
            assertEquals(10, quotes.dequeue(10, 5, TimeUnit.SECONDS).size());

            mbs.invoke(name, "PauseSimulation", null, null);
            assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsPaused"));
            assertQuiet();

            mbs.invoke(name, "ResumeSimulation", null, null);
            assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsRunning"));
            assertEquals(10, quotes.dequeue(10, 5, TimeUnit.SECONDS).size());
        } finally {
            mbs.invoke(name, "StopSimulation", null, null);
        }
        assertEquals(Boolean.TRUE, mbs.getAttribute(name, "IsStopped"));
        assertQuiet();
    }

    /**
     * No quotes arrive once those in flight are through: a stream's task sends a second's worth
     * (one generation) before it looks at its state again.
     */
    static void assertQuiet() throws Exception {
        quotes.dequeue(-1, 1500, TimeUnit.MILLISECONDS);
        assertEquals(0, quotes.dequeue(-1, 1000, TimeUnit.MILLISECONDS).size());
    }

    static final class Run {
        int exitCode;
        String output;
    }

    /** The lines sbfeedsim printed for the tuples it sent to the stream. */
    static long printed(Run run, String stream) {
        return run.output.lines().filter(line -> line.startsWith(stream + " ")).count();
    }

    /** Runs sbfeedsim in a JVM of its own, against the embedded server, and waits for its end. */
    static Run sbfeedsim(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                sbfeedsim.class.getName(), "-u", server.getURI().toString()));
        command.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("sbfeedsim still running after 60 s: " + command);
        }
        Run run = new Run();
        run.exitCode = process.exitValue();
        run.output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return run;
    }

    /** A copy of a resource in the temporary folder, with each pair of strings replaced. */
    static File file(String name, String... replace) throws Exception {
        String text = new String(resource(name), StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        File f = new File(tmp.getRoot(), replace.length == 0 ? name : "edited-" + text.hashCode() + "-" + name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = SbfeedsimTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}

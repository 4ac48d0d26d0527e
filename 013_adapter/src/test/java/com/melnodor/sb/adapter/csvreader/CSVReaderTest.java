/*
 * Runs a CSV reader application in one embedded server shared by all tests and checks what it
 * emits for the files it is given. Tests enqueue file paths on Files or TimedFiles, then read
 * parsed rows from Quotes, Timed or Tailed and open and close records from Events. The server and
 * temporary folder last for the whole class, while containers start before and stop after each
 * test. The last test loads a one-operator application with bad properties for each typecheck
 * message.
 */
package com.melnodor.sb.adapter.csvreader;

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
import java.io.FileWriter;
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
 * The CSV File Reader in CSVReader.sbapp: files named on a control port, an operator resource, time-based emission
 * and tail mode; and its typecheck errors.
 */
public class CSVReaderTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // tail.csv is created before the application is loaded, so the file is in place when the
        // tail reader first starts with its containers.
        TestApps.write(dir.getRoot(), "tail.csv", "IBM,1.5,1\n");
        // The temporary folder's absolute path is passed under the key DIR with the application
        // file, and the tests write and read their files in that folder.
        TestApps.load(server, "CSVReader.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Before
    public void startContainers() throws Exception {
        // Rewriting tail.csv before containers start resets it to one complete line, so the tail
        // test sees IBM,1.5,1 first whatever an earlier run appended.
        TestApps.write(dir.getRoot(), "tail.csv", "IBM,1.5,1\n");
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    @Test
    public void headerColumnsAreMappedToSchemaFields() throws Exception {
        // The header lists qty first while Quotes emits symbol, price, qty, so columns are matched
        // by header name; the # line yields no tuple, the quoted A,B stays one field and the text
        // null becomes a null price.
        File f = TestApps.write(dir.getRoot(), "in.csv", "qty,symbol,price\n3,IBM,10.5\n# a comment\n7,\"A,B\",null\n");
        Dequeuer events = server.getDequeuer("Events");
        server.getEnqueuer("Files").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { f.getPath() });

        new Expecter(server.getDequeuer("Quotes")).expect(ObjectArrayTupleMaker.MAKER,
                new Object[] { "IBM", 10.5, 3 }, new Object[] { "A,B", null, 7 });
        // Events holds an Open with Status 0 and then a Close whose Object is the file path.
        List<Tuple> ev = events.dequeue(2);
        assertEquals("Open", ev.get(0).getString("Type"));
        assertEquals(0, ev.get(0).getInt("Status"));
        assertEquals("Close", ev.get(1).getString("Type"));
        assertEquals(f.getPath(), ev.get(1).getString("Object"));
    }

    @Test
    public void relativeNameIsReadFromTheResourceSearchPath() throws Exception {
        // the server's operator resource search path holds its working directory
        File f = TestApps.write(new File("."), "csvreader-resource.csv", "symbol,price,qty\nRES,1.25,4\n");
        try {
            server.getEnqueuer("Files").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { f.getName() });
            new Expecter(server.getDequeuer("Quotes")).expect(ObjectArrayTupleMaker.MAKER, new Object[] { "RES", 1.25, 4 });
        } finally {
            // The file sits in the working directory, outside the temporary folder, so it is
            // removed here even when the expectation fails.
            f.delete();
        }
    }

    @Test
    public void missingFileIsAFailedOpen() throws Exception {
        String missing = new File(dir.getRoot(), "missing.csv").getPath();
        server.getEnqueuer("Files").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { missing });
        Tuple open = server.getDequeuer("Events").dequeue(1).get(0);
        assertEquals("Open", open.getString("Type"));
        // A failed open reports Status -1 and an Info text naming the path; Info is also the
        // assertion message, so a failure shows it.
        assertEquals(-1, open.getInt("Status"));
        assertTrue(open.getString("Info"), open.getString("Info").contains(missing));
        new Expecter(server.getDequeuer("Quotes")).expectNothing(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void fieldBasedEmissionSpacesTuplesByTheirTimeField() throws Exception {
        // The second column is the time field, 0 then 0.5, and the assertion below asks for at
        // least 400 ms between the two tuples.
        File f = TestApps.write(dir.getRoot(), "timed.csv", "A,0,1\nB,0.5,2\n");
        Dequeuer timed = server.getDequeuer("Timed");
        server.getEnqueuer("TimedFiles").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { f.getPath() });
        assertEquals("A", timed.dequeue(1).get(0).getString("symbol"));
        // Timing starts only after A has been dequeued, so the measured gap can be shorter than
        // the real one; a bound of 400 ms rather than 500 leaves room for that.
        long first = System.nanoTime();
        assertEquals("B", timed.dequeue(1).get(0).getString("symbol"));
        assertTrue(System.nanoTime() - first >= TimeUnit.MILLISECONDS.toNanos(400));
    }

    @Test
    public void tailModeEmitsLinesOnceTheyAreComplete() throws Exception {
        Expecter tailed = new Expecter(server.getDequeuer("Tailed"));
        tailed.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 1.5, 1 });
        try (FileWriter w = new FileWriter(new File(dir.getRoot(), "tail.csv"), true)) {
            // A record with no line end is written and flushed and must not be emitted within 400
            // ms; ORCL,2.5,2 is expected only after the rest of the line and its newline are
            // written and flushed as the writer closes.
            w.write("ORCL,2");
            w.flush();
            tailed.expectNothing(400, TimeUnit.MILLISECONDS);
            w.write(".5,2\n");
        }
        tailed.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "ORCL", 2.5, 2 });
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        String root = dir.getRoot().getAbsolutePath();
        // Each call loads CSVReaderOne.sbapp under its own name, with PARAMS holding that case's
        // param elements, and checks the typecheck message returned.
        assertTrue(TestApps.loadFails(server, "CSVReaderOne.sbapp", dir.getRoot(), "noname", "PARAMS", "")
                .contains("File Name property must be specified if Start Control Port property is not enabled"));
        assertTrue(TestApps.loadFails(server, "CSVReaderOne.sbapp", dir.getRoot(), "quote", "PARAMS",
                "<param name=\"FileName\" value=\"" + root + "/tail.csv\"/><param name=\"QuoteChar\" value=\",\"/>")
                .contains("String Quote Character and Field Delimiter must differ"));
        assertTrue(TestApps.loadFails(server, "CSVReaderOne.sbapp", dir.getRoot(), "timefield", "PARAMS",
                "<param name=\"FileName\" value=\"" + root + "/tail.csv\"/><param name=\"EmitTiming\" value=\"TIMEBASED\"/>"
                        + "<param name=\"TimeBasedEmitField\" value=\"symbol\"/>")
                .contains("Time field must have type timestamp, double, long, or int."));
        assertTrue(TestApps.loadFails(server, "CSVReaderOne.sbapp", dir.getRoot(), "resource", "PARAMS",
                "<param name=\"FileName\" value=\"no-such.csv\"/>")
                .contains("File Name resource \"no-such.csv\" cannot be found"));
    }
}

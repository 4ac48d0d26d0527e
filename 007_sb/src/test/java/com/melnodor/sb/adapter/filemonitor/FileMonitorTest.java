/*
 * Checks a file-watching adapter end to end by loading FileMonitor.sbapp into one embedded server
 * that every test shares, then writing, changing and deleting real files under a JUnit temporary
 * folder and reading the tuples the app emits. The server starts once before all tests and shuts
 * down after them, so shared dequeuers such as Status can hold tuples from several tests. For that
 * reason each test works in its own subfolder and matches events by file name. The typecheck test
 * loads a second app with deliberately wrong parameters and checks only the error text.
 */
package com.melnodor.sb.adapter.filemonitor;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The File Monitor in FileMonitor.sbapp, on files the test writes: the files present at start, then create,
 * modify and delete events; watching by control tuple with status, stopping it, a missing path; two files of one
 * directory watched by two control tuples; typecheck errors.
 */
public class FileMonitorTest {
    /**
     * Class-level rule, so the folder exists before startServer runs and stays until after
     * stopServer.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    private static File watched;

    @BeforeClass
    public static void startServer() throws Exception {
        // old.txt is written before the containers start, so the test expects it to be reported as
        // an Existing file, not as a Create event.
        watched = dir.newFolder("watched");
        TestApps.write(watched, "old.txt", "old");
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // Passes the temporary root's absolute path to the app under the name DIR.
        TestApps.load(server, "FileMonitor.sbapp", dir.getRoot(), "default", "DIR", dir.getRoot().getAbsolutePath());
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    private static String event(Tuple t) throws Exception {
        return t.getString("EventType") + " " + new File(t.getString("FilePath")).getName();
    }

    @Test
    public void fileChangesBecomeEvents() throws Exception {
        Dequeuer events = server.getDequeuer("Events");
        // The first Events tuple must be the one for old.txt, written in startServer.
        Tuple existing = events.dequeue(1).get(0);
        assertEquals("Existing old.txt", event(existing));
        assertFalse(existing.getBoolean("IsDirectory"));
        File f = TestApps.write(watched, "new.txt", "1");
        assertEquals("Create new.txt", event(events.dequeue(1, 20, TimeUnit.SECONDS).get(0)));
        // a write may come as one or more modify events
        Files.write(f.toPath(), "12".getBytes());
        assertEquals("Modify new.txt", event(events.dequeue(1, 20, TimeUnit.SECONDS).get(0)));
        Files.delete(f.toPath());
        String e;
        // A Delete may be preceded by leftover Modify events from the write above, so those are
        // skipped; any other event reaches the assertion and fails it.
        do {
            e = event(events.dequeue(1, 20, TimeUnit.SECONDS).get(0));
        } while (e.equals("Modify new.txt"));
        assertEquals("Delete new.txt", e);
    }

    @Test
    public void controlTuplesStartAndStopWatching() throws Exception {
        File other = dir.newFolder("other");
        Dequeuer status = server.getDequeuer("Status");
        Dequeuer events = server.getDequeuer("ControlledEvents");
        // deletes only
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { other.getPath(), false, true, false });
        // The Start status is read before any file is written, so the write and the delete happen
        // after the watch has begun.
        Tuple started = status.dequeue(1).get(0);
        assertEquals("Start", started.getString("action"));
        assertEquals(other.getPath(), started.getString("object"));
        File f = TestApps.write(other, "a.txt", "a");
        // Leaves a second between the write and the delete; because only deletes were requested,
        // the next ControlledEvents tuple must be the Delete.
        Thread.sleep(1000);
        Files.delete(f.toPath());
        Tuple deleted = events.dequeue(1, 20, TimeUnit.SECONDS).get(0);
        assertEquals("Delete a.txt", event(deleted));
        // Each event carries the control tuple that started its watch, whose path is the watched
        // directory.
        assertEquals(other.getPath(), deleted.getTuple("ControlTuple").getString("path"));

        // A control tuple with all three flags false is answered with a Stop status.
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { other.getPath(), false, false, false });
        assertEquals("Stop", status.dequeue(1).get(0).getString("action"));
        Files.delete(TestApps.write(other, "b.txt", "b").toPath());
        // After Stop, creating and deleting b.txt must produce no event within two seconds.
        assertEquals(0, events.dequeue(1, 2, TimeUnit.SECONDS).size());

        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { new File(dir.getRoot(), "missing/file.txt").getPath(), null, null, null });
        List<Tuple> error = status.dequeue(1);
        assertEquals("Error", error.get(0).getString("action"));
        assertEquals("No such file or directory", error.get(0).getString("message"));
    }

    @Test
    public void twoFilesOfOneDirectoryAreBothWatched() throws Exception {
        File pair = dir.newFolder("pair");
        File first = TestApps.write(pair, "first.txt", "1");
        File second = TestApps.write(pair, "second.txt", "2");
        Dequeuer status = server.getDequeuer("Status");
        Dequeuer events = server.getDequeuer("ControlledEvents");
        // deletes only
        server.getEnqueuer("Control").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { first.getPath(), false, true, false },
                new Object[] { second.getPath(), false, true, false });
        assertEquals("Start", status.dequeue(1).get(0).getString("action"));
        assertEquals("Start", status.dequeue(1).get(0).getString("action"));
        Files.delete(first.toPath());
        // Only first.txt is deleted, so exactly one event is expected, and its ControlTuple path
        // shows it came from the first file's watch, not the second's.
        List<Tuple> deleted = events.dequeue(1, 20, TimeUnit.SECONDS);
        assertEquals("events of the first file", 1, deleted.size());
        assertEquals("Delete first.txt", event(deleted.get(0)));
        assertEquals(first.getPath(), deleted.get(0).getTuple("ControlTuple").getString("path"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Each case loads FileMonitorOne.sbapp under its own name with PARAMS replaced by a
        // parameter snippet; the empty snippet leaves the path field name unset.
        assertThat(TestApps.loadFails(server, "FileMonitorOne.sbapp", dir.getRoot(), "nopath", "PARAMS",
                ""),
                containsString("A field name is needed when the control port is enabled"));
        assertThat(TestApps.loadFails(server, "FileMonitorOne.sbapp", dir.getRoot(), "type", "PARAMS",
                "<param name=\"pathFieldName\" value=\"path\"/>"
                        + "<param name=\"notifyOnCreateFieldName\" value=\"create\"/>"),
                containsString("The control port schema has no bool field 'create'"));
        // A duplicate-update window of zero milliseconds is rejected.
        assertThat(TestApps.loadFails(server, "FileMonitorOne.sbapp", dir.getRoot(), "span", "PARAMS",
                "<param name=\"pathFieldName\" value=\"path\"/><param name=\"ignoreDuplicateUpdates\" value=\"true\"/>"
                        + "<param name=\"ignoreDuplicateUpdatesMilliseconds\" value=\"0\"/>"),
                containsString("The time span must be greater than zero"));
    }
}

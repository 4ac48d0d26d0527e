package com.melnodor.sb.adapter.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.HDFSTests;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS File System adapter in FileSystem.sbapp on an HDFS of the test's JVM and on file://: mkdirs with
 * permissions, exists, filestatus, listfiles, rename, delete, status of the configured default file system, a list
 * of paths, watching a path (startmonitor/stopmonitor); bad commands and a bad control schema.
 */
public class HDFSFileSystemTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static MiniDFSCluster cluster;
    private static FileSystem hdfs;
    private static String root;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        cluster = HDFSTests.startHdfs(dir.getRoot());
        hdfs = FileSystem.newInstance(cluster.getURI(), new Configuration());
        root = cluster.getURI().toString();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The status test depends on this file: a command without a path reports the file system
        // it names, here the cluster.
        HDFSTests.load(server, "FileSystem.sbapp", dir.getRoot(), "default", "CONF",
                HDFSTests.coreSite(dir.getRoot(), cluster).getAbsolutePath());
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdownServer();
        hdfs.close();
        cluster.shutdown();
    }

    @Before
    public void dropEarlierOutputs() throws Exception {
        server.drain();
        for (String stream : new String[] { "Results", "Status", "Events", "ListResults", "ListStatus" }) {
            // A count of -1 with a zero wait takes whatever is queued without blocking.
            server.getDequeuer(stream).dequeue(-1, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds the tuple from the Commands stream's own schema, so fields left unset stay null;
     * Recursive is set only when given, and callers pass either no permissions or three, in user,
     * group, other order.
     */
    private static void command(String command, String path, String destination, Boolean recursive,
            String... permissions) throws Exception {
        Enqueuer commands = server.getEnqueuer("Commands");
        Tuple t = commands.getSchema().createTuple();
        t.setString("Command", command);
        t.setString("Path", path);
        t.setString("PathDestination", destination);
        if (recursive != null) {
            t.setBoolean("Recursive", recursive);
        }
        if (permissions.length > 0) {
            // The Permissions subtuple takes its schema from the field, so it matches what
            // FileSystem.sbapp declares.
            Tuple p = t.getSchema().getField("Permissions").getSchema().createTuple();
            p.setString("User", permissions[0]);
            p.setString("Group", permissions[1]);
            p.setString("Other", permissions[2]);
            t.setTuple("Permissions", p);
        }
        commands.enqueue(t);
    }

    private static Tuple result() throws Exception {
        return server.getDequeuer("Results").dequeue(1).get(0);
    }

    private static Tuple status(String type) throws Exception {
        Tuple t = server.getDequeuer("Status").dequeue(1).get(0);
        // Status tuples use the lower-case fields type and message, while result tuples use
        // capitalised ones.
        assertEquals(t.toString(), type, t.getString("type"));
        return t;
    }

    /**
     * Writes "data\n", 5 bytes, through the test's own client, which also makes any missing parent
     * folders.
     */
    private static void touch(String path) throws Exception {
        try (FSDataOutputStream out = hdfs.create(new Path(path))) {
            out.writeBytes("data\n");
        }
    }

    /**
     * Keeps only the last path component of each listed file, sorted, so the asserts depend
     * neither on listing order nor on the full URI.
     */
    private static List<String> names(Tuple result) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object file : result.getList("Files")) {
            names.add(new Path(((Tuple) file).getString("Path")).getName());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void directoriesAreMadeWithPermissionsAndDescribed() throws Exception {
        String made = root + "/made/sub";
        // The values all, read_execute and empty come back from filestatus as ALL, READ_EXECUTE
        // and NONE, so an empty value grants nothing.
        command("mkdirs", made, null, null, "all", "read_execute", "");
        assertEquals("Directory created", status("Info").getString("message"));
        assertTrue(hdfs.isDirectory(new Path(made)));

        command("filestatus", made, null, null);
        Tuple file = (Tuple) result().getList("Files").get(0);
        assertTrue(file.getBoolean("IsDirectory"));
        assertFalse(file.getBoolean("IsFile"));
        // The owner is the user the test's JVM runs as, since the cluster runs in that JVM.
        assertEquals(System.getProperty("user.name"), file.getString("Owner"));
        Tuple permissions = file.getTuple("Permissions");
        assertEquals("ALL", permissions.getString("User"));
        assertEquals("READ_EXECUTE", permissions.getString("Group"));
        assertEquals("NONE", permissions.getString("Other"));

        command("exists", made, null, null);
        assertTrue(result().getBoolean("Exists"));
        // The upper-case command is accepted too, and PassThrough returns the command tuple with
        // its case unchanged.
        command("EXISTS", root + "/never", null, null);
        Tuple missing = result();
        assertFalse(missing.getBoolean("Exists"));
        assertEquals("EXISTS", missing.getTuple("PassThrough").getString("Command"));

        // the same commands on the local file system
        File local = new File(dir.getRoot(), "local/sub");
        command("mkdirs", local.toURI().toString(), null, null);
        status("Info");
        assertTrue(local.isDirectory());
        command("exists", local.toURI().toString(), null, null);
        assertTrue(result().getBoolean("Exists"));
    }

    @Test
    public void filesAreListedRenamedAndDeleted() throws Exception {
        touch(root + "/d/x.txt");
        touch(root + "/d/sub/y.txt");
        // Without Recursive only x.txt is listed; with it y.txt from sub is added, and folders
        // themselves never appear among the names.
        command("listfiles", root + "/d", null, false);
        assertEquals(Arrays.asList("x.txt"), names(result()));
        command("listfiles", root + "/d", null, true);
        Tuple listed = result();
        assertEquals(Arrays.asList("x.txt", "y.txt"), names(listed));
        // Both files hold the 5 bytes touch wrote, so the first entry's Length is 5 whichever file
        // it is.
        assertEquals(5L, ((Tuple) listed.getList("Files").get(0)).getLong("Length"));

        command("rename", root + "/d/x.txt", root + "/d/z.txt", null);
        assertEquals("Path " + root + "/d/x.txt renamed to " + root + "/d/z.txt", status("Info").getString("message"));
        assertTrue(hdfs.exists(new Path(root + "/d/z.txt")));
        // x.txt is gone now, so nothing is renamed
        command("rename", root + "/d/x.txt", root + "/d/w.txt", null);
        assertEquals("Path " + root + "/d/x.txt could not be renamed to " + root + "/d/w.txt",
                status("Error").getString("message"));

        // a folder that is not empty is deleted only recursively
        command("delete", root + "/d", null, false);
        // A delete without Recursive of a folder that is not empty gives an Error status and
        // leaves the folder in place.
        assertTrue(status("Error").getString("message").startsWith("Error deleting path: "));
        assertTrue(hdfs.exists(new Path(root + "/d")));
        command("delete", root + "/d", null, true);
        assertEquals("Path deleted", status("Info").getString("message"));
        assertFalse(hdfs.exists(new Path(root + "/d")));
    }

    @Test
    public void statusWithoutAPathIsThatOfTheConfiguredFileSystem() throws Exception {
        // Without a path the adapter warns, yet still returns the status of the default file
        // system from core-site.xml, whose capacity must equal what the test's client reports.
        command("status", null, null, null);
        assertEquals("A path is required", status("Warn").getString("message"));
        Tuple fsStatus = result().getTuple("Status");
        assertEquals(hdfs.getStatus().getCapacity(), fsStatus.getLong("Capacity"));
        assertTrue(fsStatus.getLong("Remaining") > 0);
    }

    @Test
    public void eachPathOfAListHasItsResult() throws Exception {
        touch(root + "/listed.txt");
        // Path here is a list of strings; the adapter answers with one ListResults tuple per path,
        // in list order.
        Enqueuer commands = server.getEnqueuer("ListCommands");
        Tuple t = commands.getSchema().createTuple();
        t.setString("Command", "exists");
        t.setList("Path", Arrays.asList(root + "/listed.txt", root + "/unlisted.txt"));
        commands.enqueue(t);
        List<Tuple> results = server.getDequeuer("ListResults").dequeue(2);
        assertTrue(results.get(0).getBoolean("Exists"));
        assertFalse(results.get(1).getBoolean("Exists"));
    }

    @Test
    public void watchedPathReportsItsChanges() throws Exception {
        String watched = root + "/watched";
        hdfs.mkdirs(new Path(watched));
        command("startmonitor", watched, null, null);
        assertEquals("Path " + watched + " is now being monitored", status("Info").getString("message"));

        // Writing, renaming and deleting one file should give four events: create and close of
        // new.txt, its rename, and unlink of old.txt.
        touch(watched + "/new.txt");
        hdfs.rename(new Path(watched + "/new.txt"), new Path(watched + "/old.txt"));
        hdfs.delete(new Path(watched + "/old.txt"), false);
        Dequeuer events = server.getDequeuer("Events");
        List<String> actions = new ArrayList<>();
        // Waits up to 20 seconds for four events; their paths are absolute within the cluster,
        // without the URI prefix.
        for (Tuple event : events.dequeue(4, 20, TimeUnit.SECONDS)) {
            actions.add(event.getString("Action") + " " + event.getString("Path"));
        }
        assertEquals(Arrays.asList("create /watched/new.txt", "close /watched/new.txt", "rename /watched/new.txt",
                "unlink /watched/old.txt"), actions);

        command("stopmonitor", watched, null, null);
        assertEquals("Path " + watched + " is no longer being monitored", status("Info").getString("message"));
        // A second stopmonitor on the same path finds no monitor and gives a Warn, not an Error.
        command("stopmonitor", watched, null, null);
        assertEquals("Could not find a monitor for the path: " + watched, status("Warn").getString("message"));
    }

    @Test
    public void badCommandsGiveStatus() throws Exception {
        // An unknown command gets an Error that lists every accepted command.
        command("jump", root, null, null);
        assertEquals("Invalid command, please use one of the following: "
                + "exists,rename,listfiles,filestatus,mkdirs,delete,status,startmonitor,stopmonitor",
                status("Error").getString("message"));
        command("exists", null, null, null);
        assertEquals("A path is required", status("Warn").getString("message"));
        command("rename", root + "/a", null, null);
        assertEquals("A destination is required", status("Warn").getString("message"));
        // Only the prefix is fixed; the file system's own text about the missing file follows it.
        command("filestatus", root + "/never", null, null);
        assertTrue(status("Error").getString("message").startsWith("Error getting file status: File does not exist"));
        command("startmonitor", dir.getRoot().toURI().toString(), null, null);
        assertEquals("Error starting monitor: The file system is not an HDFS URI and cannot me monitored.",
                status("Error").getString("message"));
    }

    @Test
    public void pathMustBeAStringOrAList() throws Exception {
        // Loads FileSystemOne.sbapp into a new container with @SCHEMA@ as the control fields, here
        // an int Path, which typecheck must reject.
        assertTrue(HDFSTests.loadFails(server, "FileSystemOne.sbapp", dir.getRoot(), "badpath", "SCHEMA",
                "<field name=\"Command\" type=\"string\"/><field name=\"Path\" type=\"int\"/>")
                .contains("The Path field must be a string or list(string)"));
    }
}

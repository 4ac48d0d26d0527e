/*
 * Tests sbprofile by running FlatProfile as a child JVM on the test's class path, with its
 * combined output captured in a temporary file. It also tests StreamBaseMonitor against the same
 * server. One ToolServer running the filter-map application is started before the tests and shut
 * down after them. The live tests connect to it by its URI. The other tests feed a saved
 * statistics file and check the CSV and HTML reports, large values and refused options.
 */
package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.monitor.MonitorListener;
import com.melnodor.sb.monitor.Snapshot;
import com.melnodor.sb.monitor.StreamBaseMonitor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbprofile (FlatProfile) run as a user runs it, in a JVM of its own: it prints its report when
 * it exits; and StreamBaseMonitor, the library reading the same statistics stream of a server
 * running In -> Filter -> Map -> Out.
 */
public class FlatProfileTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ToolServer server;
    private static String uri;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ToolServer("/com/melnodor/sb/sbd/filter-map.sbapp", tmp.newFolder().getPath());
        uri = server.startAndWait();
    }

    @AfterClass
    public static void shutdownServer() throws Exception {
        server.shutdown();
    }

    /** Runs FlatProfile, stopping it after the given seconds if it is still running; returns exit code and output. */
    private static String[] flatProfile(long stopAfterSeconds, String... args) throws Exception {
        // Uses the java launcher of the running JRE and the test's class path, so the child loads
        // the same FlatProfile class.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), FlatProfile.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        // A child still running after the given seconds is destroyed and given up to 30 seconds to
        // exit, because exitValue throws while a process has not terminated. The live-server test
        // relies on this stop to get the report printed at exit.
        if (!p.waitFor(stopAfterSeconds, TimeUnit.SECONDS)) {
            p.destroy();
            p.waitFor(30, TimeUnit.SECONDS);
        }
        return new String[] { String.valueOf(p.exitValue()), new String(Files.readAllBytes(out.toPath())) };
    }

    /** Lines of system.statv2 as "sbc dequeue system.statv2" writes them: cycle,what,name,index,value,status,time. */
    private static File statFile() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), Arrays.asList(
            "3,begn,null,null,10,null,2024-01-01 00:00:00.000+0000",
            "3,ienq,default.Filter,0,2,null,2024-01-01 00:00:00.000+0000",
            "3,btph,default.Filter,null,1000,null,2024-01-01 00:00:00.000+0000",
            "3,bprh,default.Filter,null,250,null,2024-01-01 00:00:00.000+0000",
            "3,size,default.Filter,null,-1,null,2024-01-01 00:00:00.000+0000",
            "3,btph,default.Map,null,1000,null,2024-01-01 00:00:00.000+0000",
            "3,bprh,default.Map,null,600,null,2024-01-01 00:00:00.000+0000",
            "3,size,default.Map,null,12,null,2024-01-01 00:00:00.000+0000",
            "3,btph,default.Idle,null,1000,null,2024-01-01 00:00:00.000+0000"));
        return f;
    }

    @Test
    public void aSavedStatisticsFileGivesTheBusiestOperatorsFirstAsCsvAndHtml() throws Exception {
        String stats = statFile().getPath();
        String[] csv = flatProfile(60, "-s", stats);
        assertEquals("0", csv[0]);
        // The expected rows match bprh over btph: Filter 250/1000 gives 25 and Map 600/1000 gives
        // 60, so Map comes first. Filter's size of -1 appears as N/A, and default.Idle, which has
        // only a btph line, does not appear.
        assertEquals("default.Map, 60, 600, 12\ndefault.Filter, 25, 250, N/A\n", csv[1]);

        File html = new File(tmp.getRoot(), "profile.html");
        assertEquals("0", flatProfile(60, "-F", "html", "-o", html.getPath(), "-s", stats)[0]);
        String page = new String(Files.readAllBytes(html.toPath()));
        // The HTML report must hold the same rows in the same order, end with the closing body and
        // html tags, and leave out default.Idle.
        assertTrue(page, page.contains("<th>Operator Name</th><th>Percent Time</th>")
            && page.indexOf("<td>default.Map</td><td>60</td><td>600</td><td>12</td>")
                < page.indexOf("<td>default.Filter</td><td>25</td><td>250</td><td>N/A</td>")
            && page.endsWith("</body> </html>\n") && !page.contains("default.Idle"));
    }

    @Test
    public void aStatisticsFileWithValuesPast2To31IsRead() throws Exception {
        File f = tmp.newFile();
        // btph is 2^32 and the other values exceed 2^31 - 1. The expected percent is 2938643616 /
        // 4294967296 ≈ 0.6842, shown as 68.42, with thousands separators on the raw values.
        Files.write(f.toPath(), Arrays.asList("9,btph,default.Map,null,4294967296,null,2024-01-01 00:00:00.000+0000",
            "9,bprh,default.Map,null,2938643616,null,2024-01-01 00:00:00.000+0000",
            "9,size,default.Map,null,3000000000,null,2024-01-01 00:00:00.000+0000"));
        assertEquals("[0, default.Map, 68.42, 2,938,643,616, 3,000,000,000\n]",
            Arrays.toString(flatProfile(60, "-s", f.getPath())));
    }

    @Test
    public void aLiveServerIsReadFromItsStatisticsStreamUntilTheProgramStops() throws Exception {
        // The child is stopped after 4 seconds, and the report it prints at exit must be a
        // complete HTML table without the text "Expecting type".
        String[] r = flatProfile(4, "-u", uri, "-F", "html");
        assertTrue(r[1], r[1].contains("<table") && r[1].contains("</html>") && !r[1].contains("Expecting type"));
    }

    @Test
    public void periodicPrintsToAnOutputFileKeepItOpenForTheFinalPrint() throws Exception {
        File html = new File(tmp.getRoot(), "periodic.html");
        // With -i 1 and -o, the child writes pages into the file. The loop below polls every 100
        // ms, up to 1200 times (120 s), until a complete page appears.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), FlatProfile.class.getName(), "-F", "html", "-o", html.getPath(),
            "-i", "1", "-u", uri).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        // the first periodic print, then the final one at exit
        for (int i = 0; i < 1200 && !(html.exists() && new String(Files.readAllBytes(html.toPath())).contains("</html>")); i++)
            Thread.sleep(100);
        p.destroy();
        p.waitFor(30, TimeUnit.SECONDS);
        String page = new String(Files.readAllBytes(html.toPath()));
        // Splitting with limit -1 gives one more piece than there are closing tags. More than 2
        // pieces therefore means at least two pages, so the file stayed open for the print at
        // exit.
        assertTrue(page, page.split("</html>", -1).length > 2);
    }

    @Test
    public void theStatisticsStreamReachesAMonitorAsSnapshotsOfEachOperator() throws Exception {
        // One tuple is enqueued to In so that the snapshot has counts for default.Map.
        try (StreamBaseClient client = new StreamBaseClient(uri)) {
            Tuple t = client.getStreamProperties("In").getSchema().createTuple();
            t.setString("symbol", "IBM");
            t.setDouble("price", 20);
            t.setInt("qty", 3);
            client.enqueue("In", t);
        }
        final StreamBaseMonitor monitor = new StreamBaseMonitor(uri);
        final List<String> seen = new ArrayList<>();
        monitor.addMonitorListener(new MonitorListener() {
            @Override
            public void snapshotReceived(Snapshot s) {
                seen.add(s.containerNames() + " " + s.operatorNames() + " " + s.getOperatorInfo("default.Map"));
                // Only one snapshot is expected, so the listener stops the monitor after recording
                // the first one.
                monitor.terminate();
            }
        });
        monitor.run();
        monitor.close();
        assertEquals("[[default, system] [default.Filter, default.Map] default.Map:  Sums: ienq=1,ideq=0,oenq=1,qin=1]",
            seen.toString());
    }

    @Test
    public void badOptionsAreRefusedWithTheUsage() throws Exception {
        // An unknown -F format must exit with code 1 and print the usage, and combining -s with -u
        // is refused the same way.
        String[] r = flatProfile(60, "-F", "xml", "-s", statFile().getPath());
        assertTrue(r[1], r[0].equals("1") && r[1].contains("Unknown format xml") && r[1].contains("Usage: sbprofile"));
        r = flatProfile(60, "-u", "sb://localhost:1", "-s", "x.csv");
        assertTrue(r[1], r[0].equals("1") && r[1].contains("The -s option cannot be used with -u or -p"));
    }
}

/*
 * Each test gets a fresh RuntimeEnv and a ContainerManager whose system container setUp starts and
 * tearDown shuts down. Applications are added from StreamSQL or sbapp text through add. tap
 * observes them by attaching a stream target to the current module and recording each tuple as
 * text. enqueue feeds them by building tuples from a stream's schema and enqueueing them
 * externally. A tap is bound to the module present when it is attached, so after a step that
 * replaces the module, such as a restart, the tests tap again. Tests that check output drain their
 * containers before reading.
 */
package com.melnodor.sb.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.Operator.SharedObject;
import com.melnodor.sb.operator.Operator.SharedObjectManager;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The run path of applications: a StreamSQL application is parsed, generated, compiled and
 * instantiated as the module of a container, started, fed tuples, connected to other containers,
 * restarted and removed; the system container runs the prebuilt system module.
 */
public class ContainerManagerTest {

    /**
     * setUp rebuilds these for each test, so no container or connection carries over into the next
     * test.
     */
    private ContainerManager cm;
    private RuntimeEnv env;

    @Before
    public void setUp() throws Exception {
        env = new RuntimeEnv();
        // The system SBAR is built from the same env. Only the system container is started here,
        // and each test starts its own application containers.
        cm = new ContainerManager(env, ContainerManager.createSystemSBAR(env));
        cm.getSystemContainer().start();
    }

    @After
    public void tearDown() {
        // This skips shutdown when setUp failed before cm was assigned.
        if (cm != null) {
            cm.shutdown(true);
        }
    }

    private Container add(String name, String ssql) throws Exception {
        // The module is built from the given StreamSQL text. The returned container is not yet
        // running, and callers start it themselves.
        return cm.addContainer(new ByteArrayContainerDescriptor(name, ssql, name + ".ssql"), null, null, null);
    }

    /** Records each tuple a stream of the container's module carries, as text. */
    private static List<String> tap(Container c, String stream) throws Exception {
        // The list is synchronized because targets are fed on the module's side, while the
        // statistics test reads it in a polling loop on the test thread.
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // The module is captured now. A module created later by init or restart does not carry
        // this target.
        final MainModule m = c.getModule();
        m.getStreamConnections(stream, CaptureTransformStrategy.FLATTEN).addStreamTarget(new StreamTargetImpl(new Path("tap"))
        {
            @Override
            public void enqueue(DataClassBase dc) {
                try {
                    // Each data class is turned back into a Tuple through the module's capture
                    // manager, so entries read as comma-separated values such as 4,x2.
                    got.add(dc.serializeToTuple(null, CaptureManager.findCaptureManager(m)).toString());
                } catch (Exception e) {
                    // A failed conversion is recorded as an entry instead of being thrown, so it
                    // shows up as a mismatch in the assertion.
                    got.add(e.toString());
                }
            }

            @Override
            public DataClassBase newDataClass() {
                return null;
            }
        });
        return got;
    }

    private void enqueue(String stream, Object[]... rows) throws Exception {
        // The stream is looked up by its qualified path, container.stream. Fields are set by
        // position, so each row must follow the schema's field order.
        StreamInfo info = cm.getStreamInfo(new Path(stream), CaptureTransformStrategy.FLATTEN);
        Schema s = info.getProps().getSchema();
        for (Object[] row : rows) {
            Tuple t = s.createTuple();
            for (int i = 0; i < row.length; i++) {
                t.setField(i, row[i]);
            }
            // Tuples enter through the stream's enqueuer from outside the module, one call per
            // row.
            info.getEnqueuer().externalEnqueue(t, 0, null);
        }
    }

    @Test
    public void systemContainerRunsThePrebuiltSystemModule() throws Exception {
        Container sys = cm.getSystemContainer();
        assertTrue(sys.isSystemContainer());
        assertTrue(sys.getModule() instanceof SystemModule);
        assertEquals(ParallelModule.RunState.RUNNING, sys.getModule().getState());
        assertNotNull(sys.getModule().getMetaData().getStream("error", CaptureTransformStrategy.FLATTEN));
        sys.stop();
        // Stopping the system container stops its module. Removing it is still refused below.
        assertTrue(sys.getModule().isStopped());
        try {
            cm.removeContainer(Container.SYSTEM_CONTAINER_NAME, null);
            fail("the system container is not removable");
        } catch (ContainerException expected) {
            // expected
        }
    }

    @Test
    public void applicationTuplesAreProcessed() throws Exception {
        // Only a = 2 and a = 3 pass a > 1, and they come out doubled as 4,x2 and 6,x3.
        Container c = add("default", "CREATE INPUT STREAM In (a int, s string);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a * 2 AS b, s FROM In WHERE a > 1 INTO Out;\n");
        assertFalse(c.isSystemContainer());
        List<String> out = tap(c, "Out");
        c.start();
        enqueue("default.In", new Object[] { 1, "x1" }, new Object[] { 2, "x2" }, new Object[] { 3, "x3" });
        c.drain();
        assertEquals(java.util.Arrays.asList("4,x2", "6,x3"), out);
        assertEquals(Collections.singletonList("default.Out"),
            Collections.singletonList(cm.getStreamInfo(new Path("default.Out"), CaptureTransformStrategy.FLATTEN)
                .getProps().getPath().toString()));
        assertEquals(c, cm.getContainer("default"));
        assertTrue(cm.containerExists("default"));
        // An unknown stream gives null rather than an exception.
        assertEquals(null, cm.getStreamInfo(new Path("default.NoSuchStream"), CaptureTransformStrategy.FLATTEN));

        // init on a stopped container gives it a fresh module first, so a tap attached between
        // init and start is on the module that runs
        c.stop();
        c.init();
        assertFalse(c.getModule().isStopped());
        // The earlier list is attached to the old module and would not see 10,x5, so a new tap is
        // needed.
        List<String> out2 = tap(c, "Out");
        c.start();
        enqueue("default.In", new Object[] { 5, "x5" });
        c.drain();
        assertEquals(Collections.singletonList("10,x5"), out2);
    }

    @Test
    public void containerConnectionsCarryTuplesBetweenContainers() throws Exception {
        Container a = add("A", "CREATE INPUT STREAM In (a int, x string);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a + 100 AS a, x FROM In INTO Out;\n");
        Container b = add("B", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT a * 2 AS b FROM In INTO Out;\n");
        // The where clause filters A.Out: inputs 1, 2 and 3 become 101, 102 and 103, only 102 and
        // 103 pass a > 101, and B doubles them to 204 and 206.
        ContainerConnection conn = ContainerConnection.parseConnectionMapping("B", "B.In=A.Out", "a > 101",
                                                                              env.getConfFile());
        cm.registerAndStartContainerConnection(conn);
        // The one registered connection is listed upstream of B and downstream of A.
        assertEquals(Collections.singletonList(conn), cm.getUpstreamConnections(b));
        assertEquals(Collections.singletonList(conn), cm.getDownstreamConnections(a));
        List<String> out = tap(b, "Out");
        a.start();
        b.start();
        // A.Out has a field B.In lacks: the connection maps the fields by name
        enqueue("A.In", new Object[] { 1, "p" }, new Object[] { 2, "q" }, new Object[] { 3, "r" });
        a.drain();
        b.drain();
        assertEquals(java.util.Arrays.asList("204", "206"), out);

        // a restarted container gets a fresh module, wired again
        b.stop();
        b.start();
        // The tap is attached after start because the restart gave B a new module. The row 5
        // becomes 105 in A, passes the filter, and reaches B as 210.
        List<String> out2 = tap(b, "Out");
        enqueue("A.In", new Object[] { 5, "s" });
        a.drain();
        b.drain();
        assertEquals(Collections.singletonList("210"), out2);

        cm.removeContainerConnection(conn);
        assertTrue(cm.getUpstreamConnections(b).isEmpty());
        enqueue("A.In", new Object[] { 6, "t" });
        a.drain();
        b.drain();
        // After removal, 6 becomes 106 and passes the filter but no longer reaches B, so out2
        // still holds only 210.
        assertEquals(Collections.singletonList("210"), out2);

        cm.removeContainer("B", null);
        // The connection into B was removed above, so B's removal is checked only for the
        // container itself.
        assertFalse(cm.containerExists("B"));
    }

    @Test
    public void nullTimestampsStayNullAndTheEpochIsAValue() throws Exception {
        // A null t stays null through t + seconds(1), while epoch 0 is a real value and becomes
        // 1970-01-01 00:00:01.
        Container c = add("default", "CREATE INPUT STREAM In (i int, t timestamp);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT i, isnull(t) AS n, t + seconds(1) AS u FROM In INTO Out;\n");
        List<String> out = tap(c, "Out");
        c.start();
        enqueue("default.In", new Object[] { 1, null }, new Object[] { 2, Timestamp.msecs(Timestamp.TIMESTAMP, 0) });
        c.drain();
        // The zone suffix depends on the machine's time zone, so it is computed by tz rather than
        // written out.
        assertEquals(java.util.Arrays.asList("1,true,null", "2,false,1970-01-01 00:00:01.000" + tz(1000)), out);

        // a Java operator sees the generated tuple of the stream's data class
        String app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<modify version=\"1\"><add>"
            + "<stream name=\"In\"><schema><field name=\"i\" type=\"int\"/><field name=\"t\" type=\"timestamp\"/>"
            + "</schema></stream><output-stream name=\"Out\"/>"
            + "<box name=\"J\" type=\"java\"><param name=\"javaclass\" value=\"" + TupleRecorderOperator.class.getName()
            + "\"/><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/></box></add></modify>";
        // This app has the same In schema, but as an sbapp with a Java box in place of SELECT, so
        // TupleRecorderOperator sees each tuple.
        Container j = cm.addContainer(new ByteArrayContainerDescriptor("J", app, "J.sbapp"), null, null, null);
        List<String> jout = tap(j, "Out");
        // SEEN is static and shared with other users of the operator, so it is cleared before this
        // container runs.
        TupleRecorderOperator.SEEN.clear();
        j.start();
        enqueue("J.In", new Object[] { 1, null }, new Object[] { 2, Timestamp.msecs(Timestamp.TIMESTAMP, 0) });
        j.drain();
        // Row 1's record ends with null:1, marking field t as null. No round-trip note appears, so
        // serialization kept the null.
        assertEquals(java.util.Arrays.asList("1,null null:1", "2,1970-01-01 00:00:00.000" + tz(0)),
                     TupleRecorderOperator.SEEN);
        // The operator passes tuples on unchanged, so epoch 0 stays 00:00:00.000, unlike the
        // SELECT above, which added a second.
        assertEquals(java.util.Arrays.asList("1,null", "2,1970-01-01 00:00:00.000" + tz(0)), jout);
    }

    /** The zone suffix Timestamp.toString gives for an absolute time, in the local time zone. */
    private static String tz(long ms) {
        String s = Timestamp.msecs(Timestamp.TIMESTAMP, ms).toString();
        // Timestamp.toString ends in the zone offset. The instant passed in only picks which
        // offset applies, for example across daylight-saving changes.
        return s.substring(s.length() - 5);
    }

    @Test
    public void tablesAreQueriedByKeyAndRange() throws Exception {
        // t has a btree primary key on k, which serves both the equality join into Eq and the
        // range join into Above.
        Container c = add("default", "CREATE INPUT STREAM Ins (k int, v string);\nCREATE INPUT STREAM Q (k int, lo int);\n"
            + "CREATE MEMORY TABLE t (k int PRIMARY KEY USING btree, v string);\n"
            + "INSERT INTO t SELECT k, v FROM Ins;\n"
            + "CREATE OUTPUT STREAM Eq;\nSELECT t.v AS v FROM Q, t WHERE t.k = Q.k INTO Eq;\n"
            + "CREATE OUTPUT STREAM Above;\nSELECT t.v AS v FROM Q, t WHERE t.k > Q.lo INTO Above;\n");
        List<String> eq = tap(c, "Eq");
        List<String> above = tap(c, "Above");
        c.start();
        for (int i = 0; i < 5; i++) {
            enqueue("default.Ins", new Object[] { i, "v" + i });
        }
        // This row of Q has k 3 and lo 2. Eq finds k = 3, giving v3, and Above finds k > 2, giving
        // v3 and v4.
        enqueue("default.Q", new Object[] { 3, 2 });
        c.drain();
        assertEquals(Collections.singletonList("v3"), eq);
        assertEquals(java.util.Arrays.asList("v3", "v4"), above);
        // All five inserted rows, with k 0 to 4, are in the table.
        assertEquals(5, c.getModule().getTableSize("t"));

        // a query prepared while the application runs (as Java operators do)
        RuntimeTable table = c.getModule().getTable("t", CaptureTransformStrategy.FLATTEN);
        Schema args = new Schema(null, new Schema.Field[] { new Schema.Field("lo", null, CompleteDataType.forInt()) });
        // The parallel root's lock is held while this query prepares and reads t, the table the
        // running module also writes.
        Lock l = c.getModule().getParallelRoot().getLock();
        l.lock();
        try {
            // k >= lo is inclusive, unlike Above's k > lo, so with lo 3 the rows 3,v3 and 4,v4
            // come back.
            PreparedQuery pq = new PreparedQueryFactory(table).prepare("k >= lo", args,
                                                                       QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            CompiledTuple at = pq.createArgumentTuple();
            at.setInt("lo", 3);
            final List<String> rows = new ArrayList<>();
            pq.execute(at, new RowConsumer() {
                @Override
                public void consume(Tuple row) {
                    rows.add(row.toString());
                }
            });
            assertEquals(java.util.Arrays.asList("3,v3", "4,v4"), rows);
        } finally {
            l.unlock();
        }
    }

    @Test
    public void statisticsAreEnqueuedToTheSystemStatStream() throws Exception {
        // The tap is attached before the application exists, so every statistics cycle from here
        // on is captured.
        List<String> stats = tap(cm.getSystemContainer(), "statv2");
        // a container with a Java operator, added but not initialized during a statistics cycle
        Container c = add("default", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\nAPPLY JAVA '"
            + TupleRecorderOperator.class.getName() + "' FROM In INTO Out;\n");
        // Waiting one snapshot interval plus a margin lets a statistics cycle pass while the Java
        // operator's container exists but has not started.
        Thread.sleep(env.getSnapshotInterval() + 500);
        c.start();
        enqueue("default.In", new Object[] { 1 });
        long deadline = System.currentTimeMillis() + 10000;
        // This polls for up to 10 s for a bsta line naming the Java operator. It exits as soon as
        // the line appears, and the assertion below reports the collected statistics on timeout.
        while (!String.join("\n", stats.toArray(new String[0])).contains(",bsta,default.sql:L3_C1_java,") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("no statistics of the Java operator within 10 s: " + stats,
                   String.join("\n", stats.toArray(new String[0])).contains(",bsta,default.sql:L3_C1_java,"));
    }

    @Test
    public void aSharedObjectRegisteredWhileSuspendedStartsOnResume() throws Exception {
        Container c = add("default", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\nSELECT a FROM In INTO Out;\n");
        c.start();
        // The shared object is registered while the module is suspended.
        c.suspend();
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        SharedObjectManager som = c.getModule().getSharedObjectManager();
        som.registerSharedObject("k", new SharedObject() {
            @Override
            public void startObject() {
                calls.add("start");
            }

            @Override
            public void suspendObject() {
                calls.add("suspend");
            }

            @Override
            public void resumeObject() {
                calls.add("resume");
            }

            @Override
            public void shutdownObject() {
                calls.add("shutdown");
            }
        });
        // Registration while suspended leaves the object in INITIAL, with no callback yet.
        assertEquals(SharedObject.State.INITIAL, som.getSharedObjectState("k"));
        c.resume();
        assertEquals(ParallelModule.RunState.RUNNING, c.getModule().getState());
        assertEquals(SharedObject.State.STARTED, som.getSharedObjectState("k"));
        // Resuming the module started the object exactly once. It got no resume call because it
        // had never been started.
        assertEquals(Collections.singletonList("start"), calls);
    }

    @Test
    public void aStoppedContainerStaysStoppedOnResume() throws Exception {
        Container c = add("default", "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out;\nSELECT a FROM In INTO Out;\n");
        c.start();
        c.stop();
        // Resuming a stopped container does not restart it.
        c.resume();
        assertEquals(ParallelModule.RunState.STOPPED, c.getModule().getState());
    }

    @Test
    public void duplicateAndInvalidContainerNamesAreRefused() throws Exception {
        add("c1", "CREATE INPUT STREAM In (a int);\n");
        try {
            // The second c1 is refused while the first still exists.
            add("c1", "CREATE INPUT STREAM In (a int);\n");
            fail("duplicate container");
        } catch (ContainerException expected) {
            // expected
        }
        try {
            // A dot, the separator in stream paths such as default.In, is refused in a container
            // name.
            add("no.dots", "CREATE INPUT STREAM In (a int);\n");
            fail("invalid name");
        } catch (ContainerException expected) {
            // expected
        }
    }
}

package com.melnodor.sb.operator.clusteraware;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Cluster State Filter in ClusterStateFilter.sbapp, on the single node of the node-platform stand-in: tuples
 * pass through an operator started with its module, and through one active on a single node of the cluster.
 */
public class ClusterStateFilterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "ClusterStateFilter.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void tuplesPassWhenStartedWithTheModule() throws Exception {
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 }, new Object[] { 2 });
        assertEquals(2, server.getDequeuer("Out").dequeue(2).get(1).getInt("a"));
    }

    @Ignore("waits for needs.md 'to runtime (ops): (from t11) cluster-aware Java operators never start'")
    @Test
    public void tuplesPassOnTheActiveNode() throws Exception {
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 3 });
        assertEquals(3, server.getDequeuer("SingleOut").dequeue(1, 10, TimeUnit.SECONDS).get(0).getInt("a"));
    }
}

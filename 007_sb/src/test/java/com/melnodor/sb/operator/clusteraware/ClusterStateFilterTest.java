package com.melnodor.sb.operator.clusteraware;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Cluster State Filter in ClusterStateFilter.sbapp, on the single node of the node-platform stand-in: tuples
 * pass through an operator started with its module, and through one active on a single node of the cluster.
 */
public class ClusterStateFilterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private SBServerManager server;

    @Before
    public void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdownServer();
    }

    private void passes(String clusterAware) throws Exception {
        TestApps.load(server, "ClusterStateFilter.sbapp", dir.getRoot(), "default", "CLUSTERAWARE", clusterAware);
        server.startContainers();
        server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 }, new Object[] { 2 });
        assertEquals(2, server.getDequeuer("Out").dequeue(2, 10, TimeUnit.SECONDS).get(1).getInt("a"));
    }

    @Test
    public void tuplesPassWhenStartedWithTheModule() throws Exception {
        passes("");
    }

    @Ignore("intermittent: on the node stand-in the cluster notifier of an ACTIVE_SINGLE_NODE operator is sometimes "
            + "never enabled, so the operator is not started (seen in a clean-clone build; passes in most runs)")
    @Test
    public void tuplesPassOnTheActiveNode() throws Exception {
        passes("<clusteraware type=\"ACTIVE_SINGLE_NODE\"/>");
    }
}

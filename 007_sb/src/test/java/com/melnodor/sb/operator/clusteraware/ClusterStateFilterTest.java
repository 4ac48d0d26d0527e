package com.melnodor.sb.operator.clusteraware;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Cluster State Filter in ClusterStateFilter.sbapp, on the single node of the node-platform stand-in: tuples
 * pass through an operator started with its module, and through one active on a single node of the cluster, on
 * two nodes (this one alone is active), in the default zone, or on the partition active here at every start.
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
        // an operator active on this node is started by its cluster notifier once the container has started, and
        // drops the tuples sent before: the tuple is sent again until it passes
        List<Tuple> out = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 60000; out.isEmpty() && System.currentTimeMillis() < end;) {
            server.getEnqueuer("In").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 });
            out = server.getDequeuer("Out").dequeue(1, 1, TimeUnit.SECONDS);
        }
        assertEquals(1, out.size());
        assertEquals(1, out.get(0).getInt("a"));
    }

    @Test
    public void tuplesPassWhenStartedWithTheModule() throws Exception {
        passes("");
    }

    @Test
    public void tuplesPassOnTheActiveNode() throws Exception {
        passes("<clusteraware type=\"ACTIVE_SINGLE_NODE\"/>");
    }

    @Test
    public void tuplesPassOnTheActivePartitionAtEveryStart() throws Exception {
        for (int start = 0; start < 10; start++) {
            if (start > 0) {
                stopServer();
                startServer();
            }
            passes("<clusteraware type=\"ACTIVE_PARTITIONS\"><active-partitions>"
                    + "<partition name=\"default-cluster-wide-availability-zone_0\"/></active-partitions></clusteraware>");
        }
    }

    @Test
    public void tuplesPassInTheDefaultZone() throws Exception {
        passes("<clusteraware type=\"ACTIVE_ZONE\"/>");
    }

    @Test
    public void tuplesPassWhenTwoActiveNodesAreExpected() throws Exception {
        passes("<clusteraware type=\"ACTIVE_MULTIPLE_NODES\"><active-nodes number=\"2\"/></clusteraware>");
    }
}

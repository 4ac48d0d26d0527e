package com.melnodor.sb.operator.router;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Router in Router.sbapp on the single node of the node-platform stand-in.
 */
public class RouterTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "Router.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void explore() throws Exception {
        server.getEnqueuer("Orders").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", "x" });
        for (String s : new String[] { "Broadcast", "Completed", "RoundRobin", "Hashed", "ToNode", "Errors" }) {
            System.out.println("T11 " + s + " " + server.getDequeuer(s).dequeue(1, 3, TimeUnit.SECONDS));
        }
        System.out.println("T11 node " + System.getProperty("com.kabira.platform.node.name") + " engine "
                + System.getProperty("com.kabira.platform.engine.name"));
    }
}

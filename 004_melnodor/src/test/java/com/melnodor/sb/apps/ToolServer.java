package com.melnodor.sb.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.NetServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a server with one application (a test resource) in a thread of the test's JVM, on a free
 * loopback port, for the tests of the client programs.
 */
public class ToolServer extends Thread {
    private final StreamBaseServer server;
    private final CountDownLatch up = new CountDownLatch(1);
    private volatile int port;
    private volatile int exitCode = -1;

    public ToolServer(String appResource, String dataDir) throws Exception {
        server = new StreamBaseServer(RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, dataDir),
            ToolServer.class.getResource(appResource).getPath(), "", 0, false, new NetServer.StateChangeListener() {
                @Override
                public void socketIsSetUp(NetServer s) {
                    port = s.getAddress().getPort();
                    up.countDown();
                }

                @Override
                public void serverIsClosed(NetServer s) {
                }
            }, null, false);
    }

    @Override
    public void run() {
        try {
            exitCode = server.runServer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            up.countDown();
        }
    }

    /** Starts the server and returns its URI once it listens. */
    public String startAndWait() throws InterruptedException {
        start();
        assertTrue(up.await(120, TimeUnit.SECONDS));
        assertTrue("server did not start", port > 0);
        return "sb://localhost:" + port;
    }

    public int getPort() {
        return port;
    }

    /** Shuts the server down and checks that it exits cleanly. */
    public void shutdown() throws Exception {
        new StreamBaseAdminClient("sb://localhost:" + port).shutdown();
        join(60000);
        assertEquals(0, exitCode);
    }
}

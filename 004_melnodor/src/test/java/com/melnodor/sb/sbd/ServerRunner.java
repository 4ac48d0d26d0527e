package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.net.NetServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a server with one application in a thread of the test's JVM, on a free port.
 */
public class ServerRunner extends Thread {
    private final StreamBaseServer server;
    private final CountDownLatch up = new CountDownLatch(1);
    private volatile int port;
    private volatile int exitCode = -1;

    public ServerRunner(SBDConf conf, String appPath, String dataDir) throws StreamBaseException {
        server = new StreamBaseServer(RuntimeEnv.createEnv(conf, false, dataDir), appPath, "", 0, false,
            new NetServer.StateChangeListener() {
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
        } catch (StreamBaseException e) {
            e.printStackTrace();
        } finally {
            up.countDown();
        }
    }

    /** Starts the server and returns its port once it listens. */
    public int startAndWait() throws InterruptedException {
        start();
        assertTrue(up.await(120, TimeUnit.SECONDS));
        assertTrue("server did not start", port > 0);
        return port;
    }

    /** Shuts the server down through the admin client at uri, and checks that it exits cleanly. */
    public void shutdown(String uri) throws Exception {
        new StreamBaseAdminClient(uri).shutdown();
        join(60000);
        assertEquals(0, exitCode);
    }
}

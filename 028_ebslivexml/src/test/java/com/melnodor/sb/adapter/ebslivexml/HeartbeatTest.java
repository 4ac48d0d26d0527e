package com.melnodor.sb.adapter.ebslivexml;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The missed-heartbeat check ends a session on which the server has gone silent.
 */
public class HeartbeatTest {
    @Test
    public void aSilentServerIsDisconnected() throws Exception {
        try (Feed feed = new Feed()) {
            EBSLiveXMLInput adapter = new EBSLiveXMLInput();
            adapter.setServerHostname("127.0.0.1");
            adapter.setServerPort(feed.port());
            SessionManager session = new SessionManager(adapter);
            session.start();
            feed.awaitSession();
            // the check with a limit of 1 ms, run after the server said nothing for longer
            SessionManager.HeartbeatTask check = new SessionManager.HeartbeatTask(session, 1);
            Thread.sleep(20);
            check.run();
            assertTrue(feed.closedByAdapter());
        }
    }
}

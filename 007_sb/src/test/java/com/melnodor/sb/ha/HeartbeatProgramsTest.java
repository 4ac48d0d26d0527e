package com.melnodor.sb.ha;

import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.TestApps;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The heartbeat test programs: HeartbeatServer.main and HeartbeatClient.main on a loopback port exchange
 * heartbeats and acknowledgements, which they log.
 */
public class HeartbeatProgramsTest {

    private static Thread run(String name, Runnable main) {
        Thread t = new Thread(main, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static boolean logged(ListAppender<ILoggingEvent> events, String start) {
        synchronized (events) {
            for (ILoggingEvent e : new ArrayList<ILoggingEvent>(events.list)) {
                if (e.getFormattedMessage().startsWith(start)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void serverAndClientProgramsExchangeHeartbeats() throws Exception {
        Logger ha = (Logger) LoggerFactory.getLogger("com.melnodor.sb.ha");
        ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
        events.setContext(ha.getLoggerContext());
        events.start();
        ha.addAppender(events);
        final String port = String.valueOf(TestApps.freePort());
        // both run until the process ends
        run("heartbeat server", () -> HeartbeatServer.main(new String[] { port, "100", "1000", "2" }));
        Thread.sleep(500);
        run("heartbeat client", () -> HeartbeatClient.main(new String[] { "127.0.0.1", port, "100", "1000", "1", "100" }));
        for (int i = 0; i < 100 && !(logged(events, "Heartbeat 2 received from") && logged(events, "Ack 2 received from")); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged(events, "Connected to host=localhost:" + port));
        assertTrue(logged(events, "Heartbeat 2 received from"));
        assertTrue(logged(events, "Ack 2 received from"));
    }
}

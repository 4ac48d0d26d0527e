/*
 * Runs FxApiDriver.main on a daemon thread against an in-process AutobahnServer that has one user
 * and a EURUSD spot price. It then checks that a subscription for EURUSD reaches the server within
 * ten seconds.
 */
package com.melnodor.sb.adapter.deutsche;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.adapter.deutsche.test.FxApiDriver;

import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

import ratesapi.fx.AutobahnServer;

/**
 * The FxApi driver main(): it reads its properties from the working directory, connects and subscribes to EURUSD spot.
 */
public class FxApiDriverTest {
    @Test
    public void theDriverSubscribesToEurUsdSpot() throws Exception {
        try (AutobahnServer autobahn = new AutobahnServer("autobahn://driver")) {
            autobahn.addUser("driver", "pw");
            autobahn.setSpot("EURUSD", 1.1, 1.2);
            // The URL and credentials written here match the server's address and the user added
            // above, so the driver can log in with them.
            try (Writer w = new FileWriter("DBVenueTest_FxApi.properties")) {
                w.write("fxapi.url=autobahn://driver\nfxapi.username=driver\nfxapi.password=pw\n");
            }
            Thread main = new Thread(() -> {
                try {
                    FxApiDriver.main(new String[0]);
                } catch (Exception e) {
                    // interrupted
                }
            }, "driver");
            // The thread is a daemon so that a main that never returns cannot keep the JVM running
            // after the test.
            main.setDaemon(true);
            main.start();
            long end = System.currentTimeMillis() + 10000;
            // This polls every 20 ms until the server records a subscription or ten seconds pass.
            // If none arrives, next() below throws NoSuchElementException instead of failing the
            // assertion.
            while (autobahn.subscriptions().isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Only the first subscription's value is checked.
            assertEquals("EURUSD", autobahn.subscriptions().values().iterator().next());
        }
    }
}

/*
 * Checks the time-driven parts of StreamSQL through the AppTester harness. Each test loads an
 * application, taps an output stream into a list of comma-joined rows, starts the app, and
 * compares the rows. The heartbeat test works on timestamps carried in the tuples, while the
 * metronome test reads the real clock. The now() test installs a controllable time service on cm
 * before loading, so it can move time forward between two enqueues.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.runtime.ControllableTimeService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The operators driven by time: Heartbeat (on a timestamp field) and Metronome (on the server's
 * clock, with now()), and now() under a controllable time service.
 */
public class TimedOperatorsTest extends AppTester {

    /**
     * Builds an absolute timestamp ms milliseconds from zero, so to_milliseconds(t) in the query
     * gives ms back unchanged.
     */
    private static Timestamp at(long ms) {
        return Timestamp.msecs(Timestamp.TIMESTAMP, ms);
    }

    @Test
    public void heartbeatsFillGapsInTheTimestampField() throws Exception {
        load("CREATE INPUT STREAM In (t timestamp, v int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT to_milliseconds(t) AS ms, v FROM (SELECT * FROM In WITH HEARTBEAT ON t EVERY 1) INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        // Tuples at 0 and 2500 ms with a heartbeat every second should produce heartbeat rows at
        // 1000 and 2000 between them, with v null, then the 2500 row.
        enqueue("In", row(at(0), 1), row(at(2500), 2));
        assertEquals(Arrays.asList("0,1", "1000,null", "2000,null", "2500,2"), out);
    }

    @Test
    public void metronomeTicksOnTheServersClock() throws Exception {
        load("CREATE METRONOME m (tick, 0.2);\nCREATE OUTPUT STREAM Ticks;\n"
            + "SELECT to_milliseconds(tick) AS ms, to_milliseconds(now()) - to_milliseconds(tick) AS lag FROM m INTO Ticks;\n");
        List<String> ticks = tap("Ticks");
        long before = System.currentTimeMillis();
        app.start();
        // Blocks until three ticks have arrived; with a 0.2 second period, consecutive tick values
        // must differ by exactly 200 ms.
        await(ticks, 3);
        long[] ms = new long[3];
        for (int i = 0; i < 3; i++) {
            String[] f = ticks.get(i).split(",");
            ms[i] = Long.parseLong(f[0]);
            // The lag column is now() minus the tick time and must fall in [0, 1000) ms.
            assertTrue(ticks.get(i), Long.parseLong(f[1]) >= 0 && Long.parseLong(f[1]) < 1000);
        }
        assertTrue(ms[0] >= before - 1000);
        assertEquals(200, ms[1] - ms[0]);
        assertEquals(200, ms[2] - ms[1]);
    }

    @Test
    public void nowIsTheTimeOfTheServersTimeService() throws Exception {
        ControllableTimeService time = new ControllableTimeService(5000);
        cm.setTimeService(time);
        load("CREATE INPUT STREAM In (v int);\nCREATE OUTPUT STREAM Out;\n"
            + "SELECT v, to_milliseconds(now()) AS ms FROM In INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row(1));
        // The service starts at 5000 ms, so the first tuple sees now() = 5000 and, after 1500
        // more, the second sees 6500.
        time.advanceBy(1500, TimeUnit.MILLISECONDS);
        enqueue("In", row(2));
        assertEquals(Arrays.asList("1,5000", "2,6500"), out);
    }
}

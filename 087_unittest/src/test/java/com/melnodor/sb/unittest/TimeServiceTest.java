/*
 * Runs FilterMap.sbapp on the embedded server with a controllable time service starting at START.
 * It checks that the "at" output field follows that clock: the first tuple carries START, and
 * after a five-second advance the next carries START + 5000 ms.
 */
package com.melnodor.sb.unittest;

import com.melnodor.sb.Timestamp;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * now() in FilterMap.sbapp follows a controllable time service.
 */
public class TimeServiceTest {
    /**
     * A fixed epoch-millisecond start makes the expected timestamps exact.
     */
    private static final long START = 1500000000000L;

    @Test
    public void nowFollowsTheControlledTime() throws Exception {
        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        try {
            server.loadApp("FilterMap.sbapp");
            // Installed before startContainers, so the application sees controlled time from its
            // first tuple.
            server.setTimeService(TimeServiceFactory.getControllableTimeService(START));
            server.startContainers();
            Enqueuer in = server.getEnqueuer("In");
            Expecter out = new Expecter(server.getDequeuer("Out"),
                    new FieldBasedTupleComparator(FieldBasedTupleComparator.DEFAULT_COMPARATOR, "symbol", "at"));

            in.enqueue(CSVTupleMaker.MAKER, "IBM,20,1");
            // The comparator checks only symbol and at, so the middle value 20.0 does not affect
            // the match.
            out.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 20.0, new Timestamp(new Date(START)) });

            // 5 seconds is 5000 ms, which is why the next expected timestamp is START + 5000.
            server.getTimeService().advanceBy(5, TimeUnit.SECONDS);
            in.enqueue(CSVTupleMaker.MAKER, "IBM,20,1");
            out.expect(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 20.0, new Timestamp(new Date(START + 5000)) });
            server.stopContainers();
        } finally {
            server.shutdownServer();
        }
    }
}

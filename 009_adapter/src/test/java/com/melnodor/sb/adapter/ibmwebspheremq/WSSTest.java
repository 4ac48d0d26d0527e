package com.melnodor.sb.adapter.ibmwebspheremq;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.ibmmq.MQStandIn;
import com.melnodor.sb.unittest.Enqueuer;
import com.melnodor.sb.unittest.SBServerManager;

import org.junit.Test;

/**
 * The Wall Street Systems input and output: the IBM MQ adapters under that name, putting a tuple on a queue of the
 * stand-in queue manager and reading it back.
 */
public class WSSTest {
    @Test
    public void wssOutputPutsWhatWssInputReads() throws Exception {
        try (MQStandIn mq = new MQStandIn("QM1").start()) {
            mq.defineQueue("TRADES");
            SBServerManager server = TestApp.start(TestApp.text("WSS.sbapp", mq.getPort()));
            try {
                TestApp.status(server.getDequeuer("WssOutStatus"), "Up");
                Enqueuer in = server.getEnqueuer("Trades");
                Tuple t = in.getSchema().createTuple();
                t.setString("Payload", "BUY 100 IBM");
                in.enqueue(t);
                assertEquals("BUY 100 IBM", TestApp.next(server.getDequeuer("WssInMessages")).getString("__Payload"));
            } finally {
                server.shutdownServer();
            }
        }
    }
}

/*
 * Runs TIBRVInputAdapter.main on its own thread and captures that class's log events with a
 * Logback ListAppender. Once the subscription is logged, the test publishes one Rendezvous message
 * on MySubject. It then checks the tuple logged for it and that main returns by itself within 30
 * seconds. The helper await polls the captured events.
 */
package com.melnodor.sb.adapter.tibrv;

import static org.junit.Assert.assertFalse;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The input adapter's main(): a stand-alone run that subscribes to MySubject on this machine's daemon for 20 seconds
 * and logs each tuple it would send.
 */
public class RVMainTest {

    /**
     * Polls every 50 ms for up to 10 seconds until some captured event's formatted message
     * contains text, and otherwise throws AssertionError.
     */
    private static void await(ListAppender<ILoggingEvent> log, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // The list is filled from main's thread while this thread reads it.
            synchronized (log.list) {
                if (log.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not logged: " + text);
    }

    @Test
    public void mainLogsTheMessagesOfMySubject() throws Exception {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(TIBRVInputAdapter.class.getName())).addAppender(log);

        // main gets no arguments and blocks while subscribed, so it runs apart from the test
        // thread.
        Thread main = new Thread(() -> TIBRVInputAdapter.main(new String[0]));
        main.start();
        // The message is sent only after this line is logged, because Rendezvous delivers only to
        // listeners that already exist.
        await(log, "Subscribed to subject: 'MySubject'");

        Tibrv.open();
        TibrvRvdTransport transport = new TibrvRvdTransport();
        TibrvMsg msg = new TibrvMsg();
        // found by field identifier: 3 is the schema's field _3
        msg.add("", "hello", (short) 0, 3);
        // Fields _1, _4 and c are never sent, so the logged tuple shows them as null.
        msg.add("_2", 2.5);
        msg.setSendSubject("MySubject");
        transport.send(msg);
        await(log, "Sending tuple on port 2 downstream: (tupleid=0,c=null,_1=null,_2=2.5,_3=\"hello\",_4=null)");
        transport.destroy();
        Tibrv.close();

        // join gives up after 30 seconds even if main still runs, so isAlive decides the outcome.
        main.join(30000);
        assertFalse(main.isAlive());
    }
}

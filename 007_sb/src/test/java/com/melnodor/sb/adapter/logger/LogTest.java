/*
 * Tests a logging adapter by loading Log.sbapp into one shared embedded server and capturing what
 * it logs with a logback ListAppender attached to the t11 logger. Each test enqueues tuples on an
 * input stream, and logged() polls the captured events for one child logger name such as t11.csv,
 * so each test reads only its own output. The appender is attached before the app is loaded, so
 * events logged during start-up are captured too. The INFO level set on t11 decides which events
 * are kept. The typecheck test checks only the error text of loading LogOne.sbapp with bad
 * parameters.
 */
package com.melnodor.sb.adapter.logger;

import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The Log adapter in Log.sbapp: CSV with field names and a prefix (the tuple passed on), JSON at a set level, the
 * level a field overrides, a message format, logger name and message from expressions, compressed repeats, the
 * shared logging thread; typecheck errors.
 */
public class LogTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;
    /**
     * Collects every event logged under t11 and its child loggers; all tests share it and it is
     * never cleared, which is why logged() filters by logger name.
     */
    private static final ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();

    @BeforeClass
    public static void startServer() throws Exception {
        Logger t11 = (Logger) LoggerFactory.getLogger("t11");
        t11.setLevel(Level.INFO);
        // The appender needs the logger's context and must be started before it records events.
        events.setContext(t11.getLoggerContext());
        events.start();
        t11.addAppender(events);
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        TestApps.load(server, "Log.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    /**
     * @return "LEVEL message" of the events logged under the logger, waiting up to 5 s for count of them
     */
    private static List<String> logged(String logger, int count) throws Exception {
        // Polls up to 50 times, 100 ms apart (about 5 s), rebuilding the list from scratch each
        // pass; if fewer than count events arrive, the short list is returned and the caller's
        // assertion fails.
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < 50 && found.size() < count; i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            found.clear();
            // Copies the appender's list while holding the appender's lock, since logging threads
            // add to it at the same time.
            synchronized (events) {
                for (ILoggingEvent e : new ArrayList<ILoggingEvent>(events.list)) {
                    if (e.getLoggerName().equals(logger)) {
                        // Each entry is the level, then the formatted message, e.g. "INFO IBM
                        // costs 10.5".
                        found.add(e.getLevel() + " " + e.getFormattedMessage());
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void tuplesAreLoggedAsCSVAndPassedOn() throws Exception {
        server.getEnqueuer("Rows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, "a,b" },
                new Object[] { "X", 1.0, null });
        // Reading both passed-on tuples from LoggedRows first confirms that both rows went through
        // the adapter before the log is checked.
        assertEquals("X", server.getDequeuer("LoggedRows").dequeue(2).get(1).getString("symbol"));
        List<String> lines = logged("t11.csv", 2);
        assertEquals("INFO row: (symbol=\"IBM\",price=10.5,note=\"a,b\")", lines.get(0));
        // A null field is written as null, and a string that contains a comma is still quoted
        // whole.
        assertEquals("INFO row: (symbol=\"X\",price=1.0,note=null)", lines.get(1));
    }

    @Test
    public void tuplesAreLoggedAsJSON() throws Exception {
        server.getEnqueuer("JsonRows").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5, null });
        assertEquals("[WARN {\"symbol\":\"IBM\",\"price\":10.5,\"note\":null}]", logged("t11.json", 1).toString());
    }

    @Test
    public void aFieldOverridesTheLevel() throws Exception {
        server.getEnqueuer("Leveled").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { null, 1 },
                new Object[] { "error", 2 }, new Object[] { "Nonsense", 3 }, new Object[] { "Info", 4 });
        // Of the four levels (null, error, Nonsense, Info), only error and Info reach the logger,
        // which shows that "error" and "Info" are accepted in either case.
        server.drain();
        // Debug (the property, and for an unknown name) is below the logger's level
        assertEquals("[ERROR error,2, INFO Info,4]", logged("t11.level", 2).toString());
    }

    @Test
    public void messagesFollowAFormat() throws Exception {
        server.getEnqueuer("Formatted").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5 });
        assertEquals("[INFO IBM costs 10.5]", logged("t11.basic", 1).toString());
    }

    @Test
    public void loggerNameAndMessageComeFromExpressions() throws Exception {
        server.getEnqueuer("Expressed").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "IBM", 10.5 },
                new Object[] { "X", 2.0 });
        assertEquals("[INFO IBM at 10.5]", logged("t11.by.IBM", 1).toString());
        assertEquals("[INFO X at 2.0]", logged("t11.by.X", 1).toString());
    }

    @Test
    public void repeatsAreCountedOncePerWindow() throws Exception {
        server.getEnqueuer("Repeated").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 7 }, new Object[] { 7 },
                new Object[] { 7 }, new Object[] { 8 });
        // For 7, 7, 7, 8: the first 7 is logged at once, the next two are held back and counted, 8
        // is logged, and then a summary reports the 2 held repeats of 7.
        assertEquals("[INFO 7, INFO 8, INFO 7 (repeated 2 more times within 1 seconds)]",
                logged("t11.zip", 3).toString());
    }

    @Test
    public void asyncLoggingWritesOnTheSharedThread() throws Exception {
        server.getEnqueuer("Queued").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { 1 }, new Object[] { 2 });
        // Both messages arrive, in enqueue order.
        assertEquals("[INFO 1, INFO 2]", logged("t11.async", 2).toString());
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Each case loads LogOne.sbapp with a different PARAMS snippet; the window case sets the
        // compression window to 0.
        assertThat(TestApps.loadFails(server, "LogOne.sbapp", dir.getRoot(), "override", "PARAMS",
                "<param name=\"logLevelOverrideFieldName\" value=\"level\"/>"),
                containsString("The input schema has no string field 'level'"));
        assertThat(TestApps.loadFails(server, "LogOne.sbapp", dir.getRoot(), "format", "PARAMS",
                "<param name=\"customFormatType\" value=\"Basic\"/><param name=\"customFormat\" value=\"{x\"/>"),
                containsString("Invalid message format '{x'"));
        assertThat(TestApps.loadFails(server, "LogOne.sbapp", dir.getRoot(), "window", "PARAMS",
                "<param name=\"compressFrequentMessages\" value=\"true\"/>"
                        + "<param name=\"compressMaxWindowSize\" value=\"0\"/>"),
                containsString("The window size must be at least one second"));
    }
}

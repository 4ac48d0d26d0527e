/*
 * Drives one running scheduler application through its Control input and reads its Status and
 * Fired outputs, all held in static fields set up once before the tests and shut down after them.
 * control enqueues a control tuple and blocks for the single status tuple it causes, so each
 * command's outcome is checked before the next is sent. firings, assertQuiet and firedSince read
 * the Fired stream shared across tests. Firings from an earlier step can still arrive, so
 * assertQuiet and firedSince compare each fireTime with a wall-clock moment to tell old firings
 * from new ones. A second Control/Status/Fired trio checks that two differently named schedulers
 * keep separate jobs.
 */
package com.melnodor.sb.adapter.taskscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Task Scheduler: schedules added by control tuples fire tuples; replace, pause, resume and delete;
 * a second scheduler named by its scheduler properties; control tuples it refuses.
 */
public class TaskSchedulerTest {
    /**
     * Started once in start and used by every test.
     */
    private static SBServerManager server;
    /**
     * Each scheduled firing arrives here; since the stream is shared across tests, a test may
     * still see firings from jobs an earlier test left running.
     */
    private static Dequeuer fired;
    /**
     * control takes exactly one tuple from here per command, which keeps commands and statuses
     * paired one to one.
     */
    private static Dequeuer status;

    @BeforeClass
    public static void start() throws Exception {
        // The application is a resource beside this class; no parameters are passed, so nothing in
        // its text is substituted.
        server = TestApp.start(TaskSchedulerTest.class, "TaskScheduler.sbapp");
        fired = server.getDequeuer("Fired");
        status = server.getDequeuer("Status");
    }

    @AfterClass
    public static void stop() throws Exception {
        // start may have thrown before server was assigned, leaving it null.
        if (server != null) {
            server.shutdownServer();
        }
    }

    /** Sends a control tuple and returns the status tuple it gives. */
    static Tuple control(String schedulerControl, String note) throws Exception {
        // schedulerControl is spliced in raw as a nested JSON object, while note is placed inside
        // single quotes, so a note must not itself contain a single quote.
        server.getEnqueuer("Control").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'schedulerControl':" + schedulerControl + ",'note':'" + note + "'}");
        // Assumes each control tuple yields exactly one status and that none is pending from an
        // earlier command.
        return status.dequeue(1).get(0);
    }

    /**
     * Waits up to five seconds for exactly count firings; a firing of any other id within that
     * batch fails the test.
     */
    static List<Tuple> firings(String id, int count) throws Exception {
        List<Tuple> got = fired.dequeue(count, 5, TimeUnit.SECONDS);
        assertEquals(count, got.size());
        for (Tuple t : got) {
            assertEquals(id, t.getString("id"));
        }
        return got;
    }

    /**
     * Waits ms and checks that nothing fired from now on. Firings are sent asynchronously, so those
     * from before (e.g. before a pause or delete took effect) may still arrive meanwhile.
     */
    static void assertQuiet(long ms) throws Exception {
        // since is taken before waiting, so a firing scheduled before this call passes and one
        // scheduled at or after it fails.
        long since = System.currentTimeMillis();
        // Every tuple returned during the wait must have a fireTime earlier than since; the
        // assertion message shows the offending tuple.
        for (Tuple t : fired.dequeue(-1, ms, TimeUnit.MILLISECONDS)) {
            assertTrue(t.toString(), t.getTimestamp("fireTime").toMsecs() < since);
        }
    }

    /** The first firing of id at or after since (ms), passing over earlier ones still arriving. */
    static Tuple firedSince(String id, long since) throws Exception {
        // Takes one firing at a time, each under the five-second limit of firings, so the loop
        // ends either with a matching firing or with an assertion failure when none arrives in
        // time.
        while (true) {
            Tuple t = firings(id, 1).get(0);
            // A fireTime exactly equal to since already counts as new.
            if (t.getTimestamp("fireTime").toMsecs() >= since) {
                return t;
            }
        }
    }

    @Test
    public void simpleScheduleFiresRepeatCountPlusOneTimes() throws Exception {
        // Interval 200 ms with repeatCount 2 gives the first firing plus two repeats, three in
        // all.
        Tuple s = control("{'command':'add','id':'simple','simpleSchedule':{'intervalMilliSeconds':200,'repeatCount':2}}",
                "hello");
        assertEquals("Added", s.getString("action"));
        assertEquals("simple", s.getString("object"));

        List<Tuple> got = firings("simple", 3);
        Tuple first = got.get(0);
        // The first firing has fireCount 0.
        assertEquals(0, first.getInt("fireCount"));
        // The firing carries the whole control tuple as inputTuple, so the note sent with the add
        // comes back.
        assertEquals("hello", first.getTuple("inputTuple").getString("note"));
        // Scheduled times are compared rather than arrival times, so the gap is exactly the 200 ms
        // interval whatever the delivery delay.
        assertEquals(200, got.get(1).getTimestamp("scheduledFireTime").toMsecs() - first.getTimestamp("scheduledFireTime").toMsecs());
        assertFalse(got.get(1).isNull("nextFireTime"));
        // the last firing has no next fire time
        assertTrue(got.get(2).isNull("nextFireTime"));
        // 500 ms covers more than two further 200 ms intervals, so a fourth firing would be
        // caught.
        assertQuiet(500);
    }

    @Test
    public void cronScheduleStopsAfterItsFireTimes() throws Exception {
        // every 2 s: the end time Quartz computes for fireTimes lies 1 s after the last firing
        assertEquals("Added", control("{'command':'ADD','id':'cron','cronSchedule':{'cron':'0/2 * * * * ?','fireTimes':2}}",
                "c").getString("action"));
        // '0/2 * * * * ?' fires on every even second, and fireTimes 2 limits it to two firings;
        // the upper-case 'ADD' above is accepted as an add.
        List<Tuple> got = firings("cron", 2);
        // The two scheduled times are one cron period apart: 2000 ms.
        assertEquals(2000, got.get(1).getTimestamp("scheduledFireTime").toMsecs()
                - got.get(0).getTimestamp("scheduledFireTime").toMsecs());
        assertTrue(got.get(1).isNull("nextFireTime"));
        // 2.5 s runs past the next even second, when a third firing would have been scheduled.
        assertQuiet(2500);
    }

    @Test
    public void replacePauseResumeAndDelete() throws Exception {
        // No repeatCount is given, and the test relies on the job still firing after resume.
        String add = "{'command':'add','id':'job','simpleSchedule':{'intervalMilliSeconds':100}}";
        assertEquals("Added", control(add, "v1").getString("action"));
        // One firing shows the job is running before it is replaced.
        firings("job", 1);

        // an add for a known id replaces its schedule and its input tuple
        assertEquals("Updated", control(add, "v2").getString("action"));
        // Taken after the Updated status, so firedSince passes over firings that still carry v1.
        long updated = System.currentTimeMillis();
        assertEquals("v2", firedSince("job", updated).getTuple("inputTuple").getString("note"));

        // Pause, resume and delete need only the id; the note is left empty.
        assertEquals("Paused", control("{'command':'pause','id':'job'}", "").getString("action"));
        // 400 ms spans four intervals, so a still-active job would be caught; firings scheduled
        // before this moment are tolerated.
        assertQuiet(400);
        assertEquals("Resumed", control("{'command':'resume','id':'job'}", "").getString("action"));
        // Resumption is shown by a firing scheduled at or after the moment the resume status
        // arrived.
        firedSince("job", System.currentTimeMillis());

        assertEquals("Deleted", control("{'command':'delete','id':'job'}", "").getString("action"));
        assertQuiet(400);
        // A second delete of the same id is refused with an Error status naming the job.
        Tuple s = control("{'command':'delete','id':'job'}", "");
        assertEquals("Error", s.getString("type"));
        assertEquals("Job job could not be found.", s.getString("message"));
    }

    @Test
    public void aFinishedJobAddedAgainFiresAgain() throws Exception {
        // repeatCount 0 means a single firing, after which the job has finished.
        String add = "{'command':'add','id':'again','simpleSchedule':{'intervalMilliSeconds':100,'repeatCount':0}}";
        assertEquals("Added", control(add, "first").getString("action"));
        firings("again", 1);
        // Adding the finished id again reports Updated rather than Added, yet the job fires once
        // more, with the new input.
        assertEquals("Updated", control(add, "second").getString("action"));
        assertEquals("second", firings("again", 1).get(0).getTuple("inputTuple").getString("note"));
    }

    @Test
    public void aSchedulerNamedByItsPropertiesKeepsItsOwnJobs() throws Exception {
        Dequeuer secondFired = server.getDequeuer("SecondFired");
        Dequeuer secondStatus = server.getDequeuer("SecondStatus");
        // The same add, with the same id, goes to both schedulers.
        String add = "{'command':'add','id':'twin','simpleSchedule':{'intervalMilliSeconds':100,'repeatCount':0}}";
        assertEquals("Added", control(add, "first").getString("action"));
        // The second scheduler's own Control input gets the add with a different note.
        server.getEnqueuer("SecondControl").enqueue(JSONSingleQuotesTupleMaker.MAKER,
                "{'schedulerControl':" + add + ",'note':'second'}");
        // with the default instance name both boxes would share one scheduler: the add would update "twin"
        assertEquals("Added", secondStatus.dequeue(1).get(0).getString("action"));
        // Each scheduler fires its own twin, carrying the note it was added with.
        assertEquals("first", firings("twin", 1).get(0).getTuple("inputTuple").getString("note"));
        List<Tuple> second = secondFired.dequeue(1, 5, TimeUnit.SECONDS);
        assertEquals(1, second.size());
        assertEquals("second", second.get(0).getTuple("inputTuple").getString("note"));
    }

    @Test
    public void refusedControlTuples() throws Exception {
        // Each refusal is an Error status whose action names the step that failed: Command for an
        // unknown command, otherwise the command's own name.
        assertRefused("{'command':'start','id':'x'}", "Command", "Unknown or missing command, valid options are [add,delete,pause,resume]");
        assertRefused("{'command':'add','simpleSchedule':{'intervalSeconds':1}}", "Add",
                "The id field is required and cannot be null or empty");
        assertRefused("{'command':'add','id':'x'}", "Add",
                "You must supply at least one of the fields cronSchedule or simpleSchedule the other must be null");
        assertRefused("{'command':'add','id':'x','cronSchedule':{'cron':'* * * * * ?'},'simpleSchedule':{'intervalSeconds':1}}",
                "Add", "You must supply at least one of the fields cronSchedule or simpleSchedule the other must be null");
        assertRefused("{'command':'add','id':'x','cronSchedule':{'fireTimes':1}}", "Add",
                "The cron field is required and cannot be null or empty");
        // An invalid cron expression is refused with an action that is not checked; only the start
        // of its message is fixed.
        Tuple s = control("{'command':'add','id':'x','cronSchedule':{'cron':'* * *'}}", "");
        assertEquals("Error", s.getString("type"));
        assertTrue(s.getString("message"), s.getString("message").startsWith("The Cron Expression * * * offset "));
        // A simple schedule needs exactly one interval field greater than zero: none set is
        // refused here, and two set is refused next.
        assertRefused("{'command':'add','id':'x','simpleSchedule':{'repeatCount':1}}", "Add",
                "You must supply a value greater than zero in one of the fields intervalHours, intervalMinutes, intervalSeconds, or intervalMilliSeconds");
        assertRefused("{'command':'add','id':'x','simpleSchedule':{'intervalSeconds':1,'intervalMinutes':1}}", "Add",
                "Only one of the fields intervalHours, intervalMinutes, intervalSeconds, or intervalMilliSeconds can be set, the rest must be null or 0");
        // Pause of an unknown id gives the same not-found message as the second delete in
        // replacePauseResumeAndDelete.
        assertRefused("{'command':'pause','id':'none'}", "Pause", "Job none could not be found.");
        // An empty id is refused in the same way as a missing one.
        assertRefused("{'command':'resume','id':''}", "Resume", "The id field is required and cannot be null or empty");
    }

    /**
     * Checks type, action and message of the status an invalid control tuple gets; the note is
     * empty because only the refusal matters.
     */
    static void assertRefused(String schedulerControl, String action, String message) throws Exception {
        Tuple s = control(schedulerControl, "");
        assertEquals("Error", s.getString("type"));
        assertEquals(action, s.getString("action"));
        assertEquals(message, s.getString("message"));
    }
}

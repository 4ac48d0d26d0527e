/*
 * Checks how the monitor's info objects take values from server statistics records. Each record is
 * a StatTuple with a code, an object name, an index, a value and a status. ModuleInfo keeps one
 * queue entry per queue name, and SystemInfo reads the thread count. OperatorInfo fills its detail
 * fields only when asked, and StreamInfo keeps tuple counts beyond the int range.
 */
package com.melnodor.sb.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import com.melnodor.sb.Tuple;

/**
 * How statistics records of the server fill the monitor's info objects.
 */
public class SnapshotInfoTest {

    /**
     * Every record carries the status running, so the status checks show whether it was kept.
     */
    private static StatTuple st(String what, String name, int index, int value) {
        return new StatTuple(what, name, index, value, "running");
    }

    @Test
    public void queueRecordsFillOneQueueEachAndClearKeepsTheQueues() {
        ModuleInfo mi = new ModuleInfo("default");
        // Four codes for q1 fill its max length, current length, batch latency and batch
        // processing time. One code for q2 adds a second queue, which comes after q1 in the list.
        mi.extractInfo(st("mimq", "default.q1", 0, 40));
        mi.extractInfo(st("micq", "default.q1", 0, 3));
        mi.extractInfo(st("mltq", "default.q1", 0, 250));
        mi.extractInfo(st("mbpt", "default.q1", 0, 17));
        mi.extractInfo(st("mimq", "default.q2", 0, 5));
        List<ModuleInfo.QueueInfo> queues = mi.queues();
        assertEquals(2, queues.size());
        ModuleInfo.QueueInfo q1 = queues.get(0);
        assertEquals("default.q1", q1.getName());
        assertEquals(40, q1.getMaxQueueLength());
        assertEquals(3, q1.getCurrentQueueLength());
        assertEquals(250, q1.getBatchLatency());
        assertEquals(17, q1.getBatchProcessingTime());

        // clear keeps both queue entries but resets their values, as the zero batch latency shows.
        mi.clear();
        assertEquals(2, mi.queues().size());
        assertEquals(0, mi.queues().get(0).getBatchLatency());
    }

    @Test
    public void threadCountIsTakenFromTottUntilCleared() {
        SystemInfo si = new SystemInfo();
        // The tott record sets the total thread count to 42, and clear sets it back to 0.
        si.extractInfo(st("tott", "", 0, 42));
        assertEquals(42, si.getTotalNumberThreads());
        si.clear();
        assertEquals(0, si.getTotalNumberThreads());
    }

    @Test
    public void withoutOperatorDetailOnlyStatusAndPortCountsAreLeftOut() {
        OperatorInfo detailed = new OperatorInfo("op");
        OperatorInfo summary = new OperatorInfo("op");
        // The same records go to a detailed and a summary OperatorInfo. The two ideq records on
        // ports 0 and 1 give two input ports and 10 + 5 = 15 dequeued tuples.
        for (boolean detail : new boolean[] { true, false }) {
            OperatorInfo oi = detail ? detailed : summary;
            oi.extractInfo(st("bsta", "op", 0, 0), detail);
            oi.extractInfo(st("ideq", "op", 0, 10), detail);
            oi.extractInfo(st("ideq", "op", 1, 5), detail);
            oi.extractInfo(st("oenq", "op", 0, 7), detail);
            oi.extractInfo(st("bprh", "op", 0, 30), detail);
            // saveForNextCycle keeps the profiler value 30, so the next bprh of 75 gives a delta
            // of 45.
            oi.saveForNextCycle();
            oi.extractInfo(st("bprh", "op", 0, 75), detail);
        }
        // Only the detailed object keeps the status and port counts. The summary still sums
        // dequeued tuples and the profiler delta.
        assertEquals("running", detailed.getStatus());
        assertEquals(2, detailed.getInputPortCount());
        assertNull(summary.getStatus());
        assertEquals(0, summary.getInputPortCount());
        assertEquals(0, summary.getOutputPortCount());
        assertEquals(15, summary.getInputTuplesDequeuedTotal());
        assertEquals(45, summary.getProfilerMSDelta());
    }

    @Test
    public void streamTupleCountAboveTheIntRangeIsKept() throws Exception {
        Tuple t = StreamBaseMonitor.STAT_SCHEMA.createTuple();
        t.setString("what", "stup");
        // 5000000000 is above the int maximum, so the assertion below shows the stup value is kept
        // as a long.
        t.setLong("value", 5000000000L);
        StreamInfo si = new StreamInfo("s", null);
        si.extractInfo(new StatTuple(t));
        assertEquals(5000000000L, si.getTotalTuples());
    }
}

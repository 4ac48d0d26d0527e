/*
 * Runs the statistics loop for the v3 tuple format. It publishes one batch of tuples per snapshot
 * interval to the system stat stream. Each batch starts with a BEGIN tuple and ends with an END
 * tuple. Between them come per-thread CPU tuples, a SYSTEM tuple with uptime, memory and client
 * counts, optional GC tuples, and, for each running module, a CONTAINER tuple followed by that
 * module's snapshot stats. Every tuple in a cycle shares the same cycle number and timestamp. The
 * tuple manager is advanced once per cycle before anything is marshalled. The finished batch is
 * handed to a scheduled StatTupleTask, so enqueueing happens off this thread.
 */
package com.melnodor.sb.runtime.statsv3;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.monitor.StatTuplev3;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.MemoryStats;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.runtime.StatsThread;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.ThreadStats;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatsThreadv3 extends StatsThread {

    public StatsThreadv3(SystemModule systemModule) throws TupleException {
        super(systemModule);
    }

    /**
     * The method holds this object's monitor for the whole loop, and wait releases the monitor
     * between cycles. Other code can therefore synchronize on this thread object, for example to
     * set done and notify it early.
     */
    @Override
    public synchronized void run() {
        long startTime = System.currentTimeMillis();
        try {
            // The enqueuer is resolved once, before the loop starts. If this lookup fails, the
            // outer catch logs the error and the thread exits without publishing anything.
            Enqueuer enqueuer =
                systemModule.getMetaData().getStream(
                                                     systemModule.getPath().child(SystemApp.STAT_STREAM),
                                                     CaptureTransformStrategy.FLATTEN).getEnqueuer();
            systemModule.getEnv().registerThread("Statistics manager");
            long nextRun = startTime;
            MemoryStats memStats = systemModule.getMemoryStats();

            Msg.debug("Starting Stats Thread");

            while (true) {
                // The manager is advanced before any marshalTo(stm.get()) call, so every tuple in
                // the batch is marshalled against the same cycle's manager state.
                stm.nextCycle();
                long now = System.currentTimeMillis();
                int cycle = nextCycle();
                List<Tuple> tuples = new ArrayList<>();
                try {
                    StatTuplev3 begin = StatsUtil.What.BEGIN.newStatTuple(cycle, now);
                    tuples.add(begin.marshalTo(stm.get()));
                    StatTuplev3 sysst = StatsUtil.What.SYSTEM.newStatTuple(cycle, now);
                    // tmru is the uptime in whole seconds, and the memory fields are in KB; for
                    // example, 5,242,880 bytes of free memory is stored as 5120.
                    sysst.put("tmru", (now - startTime) / 1000L);
                    sysst.put("mtkb", memStats.getTotalMemory() / 1024L);
                    sysst.put("mfkb", memStats.getFreeMemory() / 1024L);
                    sysst.put("mxkb", memStats.getMaxMemory() / 1024L);

                    NetworkStatsProvider netStats = systemModule.getEnv().getNetworkStatsProvider();
                    // Both client counts stay at -1 when the environment has no network stats
                    // provider, which tells consumers the values are absent rather than zero.
                    int numDequeueClients = -1;
                    int numClients = -1;
                    if (netStats != null) {
                        numDequeueClients = netStats.getNumDequeueClients();
                        numClients = netStats.getNumClients();
                    }
                    sysst.put("nclt", numClients);
                    sysst.put("ndeq", numDequeueClients);

                    // thread stats may be unavailable
                    ThreadStats threadStats = systemModule.getEnv().getThreadStats();
                    if (threadStats != null) {
                        sysst.put("tott", threadStats.getThreadCount());

                        // Each thread entry gets its own tuple, keyed by an id derived from the
                        // entry name. System time is only included when sendZeroStats accepts it.
                        for (ThreadStats.Entry entry : threadStats.getEntries()) {
                            StatTuplev3 thst =
                                StatsUtil.What.THREAD.newStatTuple(cycle, now, stm.toId(entry.getName()));
                            thst.put("tutm", entry.getUserTimeNS());
                            if (StatSnapshot.sendZeroStats(entry.getSystemTimeNS())) {
                                thst.put("tstm", entry.getSystemTimeNS());
                            }
                            tuples.add(thst.marshalTo(stm.get()));
                        }
                    }
                    // The SYSTEM tuple was filled in earlier, but it is added only after all the
                    // THREAD tuples.
                    tuples.add(sysst.marshalTo(stm.get()));

                    if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
                        Collection<SystemModule.GCStats> gcList = memStats.getGCStats();
                        for (SystemModule.GCStats gc : gcList) {
                            StatTuplev3 gcst = StatsUtil.What.GC.newStatTuple(cycle, now, stm.toId(gc.name));
                            gcst.put("gctm", gc.gcTimeMS);
                            gcst.put("gcct", gc.gcCount);
                            tuples.add(gcst.marshalTo(stm.get()));
                        }
                    }

                    Container container = systemModule.getContainer();
                    // A system module without a container reports only its own stats. Otherwise
                    // every container the manager knows is visited, and those whose module is not
                    // started are skipped.
                    if (container == null) {    
                        getStatsForContainer(systemModule, stm, cycle, now, tuples);
                    } else {
                        // collect stats for the module of every container
                        for (Container c : container.getContainerManager().containers()) {
                            try {
                                MainModule m = c.getModule();
                                getStatsForContainer(m, stm, cycle, now, tuples);
                            } catch (ContainerNotStartedException sne) {
                                // the container's module isn't started; skip it
                            }
                        }
                        
                    }

                    StatTuplev3 end = StatsUtil.What.END.newStatTuple(cycle, now);
                    tuples.add(end.marshalTo(stm.get()));
                } catch (TupleException e) {
                    Msg.error("Unable to create stats tuple: {0}", new Object[]{ErrorFormatter.format(e)});
                    Msg.debug(e);
                }

                systemModule.getIdentityManager().purgeRemoved();
                // The batch is scheduled even when the tuple list is partial or empty.
                systemModule.schedule(new StatTupleTask(systemModule, enqueuer, tuples));

                int snapshotInterval = systemModule.getEnv().getSnapshotInterval();
                nextRun += snapshotInterval;
                now = System.currentTimeMillis();
                // After a slow cycle, the next run is moved to the next whole interval after
                // startTime instead of firing at once to catch up. For example, with startTime 0,
                // an interval of 1000 and now at 3500, the next run becomes (1 + 3) × 1000 = 4000.
                if (nextRun <= now) {
                    Msg.info("Skipped a statistics cycle");
                    // calculate the next time a stat publish should occur
                    nextRun = startTime + ((1 + (now - startTime) / snapshotInterval) * snapshotInterval);
                }
                // done is checked only after a batch has been scheduled, so the cycle in progress
                // is always published before the loop stops.
                if (done) {
                    break;
                }
                try {
                    // After the adjustment above, nextRun is always later than now, so the wait is
                    // positive; wait(0) would block until a notify arrives. An interrupt ends the
                    // loop.
                    wait(nextRun - now);
                } catch (InterruptedException ie) {
                    Msg.error(ie);
                    break;
                }
            }
        } catch (Exception e) {
            // Any other exception ends the thread, and only its stack trace is logged.
            Msg.error("StatsThread: Fatal error. Exiting: " + Util.toString(e.getStackTrace()));
        } finally {
            // The thread is unregistered from the environment however the loop ends.
            systemModule.getEnv().unregisterThread();
            Msg.debug("Stats thread done");
        }
    }
    
    /**
     * A module's stats appear in the batch as one CONTAINER tuple named after the module, followed
     * by its operator tuples, then module and queue tuples, then stream tuples, all from one
     * snapshot taken with this cycle's number and time.
     */
    @Override
    protected void getStatsForContainer(MainModule m, StatTupleManager stm, int cycle, long now,
            List<Tuple> tuples) throws TupleException {
        StatTuplev3 st = StatsUtil.What.CONTAINER.newStatTuple(cycle, now, stm.toId(m.getName()));
        tuples.add(st.marshalTo(stm.get()));
        
        StatSnapshot snapshot = m.createStatSnapshot(now, stm, cycle);
        tuples.addAll(snapshot.ops());
        tuples.addAll(snapshot.moduleStats());
        tuples.addAll(snapshot.streamStats());
    }

}

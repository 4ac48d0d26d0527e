/*
 * Once per snapshot interval, gathers runtime statistics into a list of tuples and schedules them
 * for delivery on the system stat stream, until the inherited done flag is set or the thread is
 * interrupted. run() builds each cycle's list in a fixed order: a BEGIN marker, one tuple per
 * thread, the SYSTEM tuple, optional GC tuples, then getStatsForContainer's tuples for each
 * module, and an END marker. The cycle number and timestamp from the start of a cycle are stamped
 * on every tuple of that cycle. The loop stays on a fixed grid of start time plus whole intervals,
 * so a late cycle does not shift later ones.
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
	
    public StatsThreadv3(SystemModule module) throws TupleException {
    	super(module);
    }

    @Override
    public synchronized void run() {
        // Anchor for both the uptime value and the schedule grid; nextRun only ever advances in
        // multiples of the interval from here.
        long startTime = System.currentTimeMillis();
        try {
            Enqueuer enqueuer = systemModule.getMetaData().getStream(
                    systemModule.getPath().child(SystemApp.STAT_STREAM),
                    CaptureTransformStrategy.FLATTEN).getEnqueuer();
            // Registered before the try block's work begins; the finally clause always unregisters
            // it, including after a fatal error.
            systemModule.getEnv().registerThread("Statistics manager");
            long nextRun = startTime;
            MemoryStats memStats = systemModule.getMemoryStats();
            Msg.debug("Starting Stats Thread");
            while (true) {
            	stm.nextCycle();
                long now = System.currentTimeMillis();
                int cycle = nextCycle();
                List<Tuple> tuples = new ArrayList<Tuple>();
                try {
                    StatTuplev3 begin = StatsUtil.What.BEGIN.newStatTuple(cycle, now);
                    tuples.add(begin.marshalTo(stm.get()));
                    StatTuplev3 sysst =  StatsUtil.What.SYSTEM.newStatTuple(cycle, now);
                    sysst.put("tmru", (now - startTime) / 1000);
                    sysst.put("mtkb", memStats.getTotalMemory() / 1024);
                    sysst.put("mfkb", memStats.getFreeMemory() / 1024);
                    sysst.put("mxkb", memStats.getMaxMemory() / 1024);
                    NetworkStatsProvider netStats = 
                    		systemModule.getEnv().getNetworkStatsProvider();
                    // -1 is reported for both counts when the environment has no network stats
                    // provider.
                    int numDequeueClients = -1;
                    int numClients = -1;
                    if ( netStats != null ) {
                        numDequeueClients = netStats.getNumDequeueClients();
                        numClients = netStats.getNumClients();
                    }
                    sysst.put("nclt", numClients);
                    sysst.put("ndeq", numDequeueClients);
                    // Thread time stats
                    ThreadStats threadStats = systemModule.getEnv().getThreadStats();
                    if (threadStats != null) {
                        sysst.put("tott", threadStats.getThreadCount());
                        for (ThreadStats.Entry e : threadStats.getEntries()) {
                            StatTuplev3 thst =  StatsUtil.What.THREAD.newStatTuple(cycle, now, stm.toId(e.getName()));
                            thst.put("tutm", e.getUserTimeNS());
                            // System time is added only when StatSnapshot.sendZeroStats accepts
                            // the value; user time is always added.
                            if (StatSnapshot.sendZeroStats(e.getSystemTimeNS())) {
                                thst.put("tstm", e.getSystemTimeNS());
                            }
                            tuples.add(thst.marshalTo(stm.get()));
                        }
                    }
                    tuples.add(sysst.marshalTo(stm.get()));
                    // Add GC stats
                    if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
                        Collection<SystemModule.GCStats> gcList = memStats.getGCStats();
                        for (SystemModule.GCStats gc : gcList) {
                            StatTuplev3 gcst =  StatsUtil.What.GC.newStatTuple(cycle, now, stm.toId(gc.name));
                            gcst.put("gctm", gc.gcTimeMS);
                            gcst.put("gcct", gc.gcCount);
                            tuples.add(gcst.marshalTo(stm.get()));
                        }
                    }
                    Container container = systemModule.getContainer();
                    // Add stats for all modules
                    if (container == null) {
                    	// With no container, only the system module is reported. Otherwise each
                    	// child container's module is reported in manager order, and a child that
                    	// is not started contributes nothing.
                    	getStatsForContainer(systemModule, stm, cycle, now, tuples);
                    } else {
                        for (Container child : container.getContainerManager().containers()) {
                            try {
                                MainModule childmod = child.getModule();
                                getStatsForContainer(childmod, stm, cycle, now, tuples);
                            } catch (ContainerNotStartedException e) {
                                // Move on to the next child.
                            }
                        }
                    }
                    // The end marker, to simplify parsing
                    StatTuplev3 end = StatsUtil.What.END.newStatTuple(cycle, now);
                    tuples.add(end.marshalTo(stm.get()));
                    
                } catch (TupleException e) {
                    // The tuples built before the failure stay in the list and are still scheduled
                    // below, so a failed cycle can be sent without its END marker.
                    Msg.error("Unable to create stats tuple: {0}",
                            ErrorFormatter.format(e));
                    Msg.debug(e);
                }
                // Purge removed identities
                systemModule.getIdentityManager().purgeRemoved();
                // Send all tuples
                systemModule.schedule(new StatTupleTask(systemModule, enqueuer, tuples));
                int snapshotInterval = systemModule.getEnv().getSnapshotInterval();
                nextRun += snapshotInterval;
                now = System.currentTimeMillis();
                // Example: start 0, interval 1000, now 3500 with nextRun at 2000. nextRun becomes
                // (1 + 3) * 1000 = 4000, the first grid point after now, so missed cycles are
                // dropped rather than run back to back, and the wait gets a positive timeout.
                if (nextRun <= now) {
                    Msg.info("Skipped a statistics cycle");
                    nextRun = startTime +
                    		(1 + (now - startTime) / snapshotInterval) * snapshotInterval;
                }
                if (done) {
                    return;
                }
                try {
                    // wait releases this object's monitor, so a notify on this object ends the
                    // pause early; the loop then runs another cycle before checking done again.
                    wait(nextRun - now);
                } catch (InterruptedException e1) {
                    Msg.error(e1);
                    return;
                }
            }
        } catch (Exception e) {
            Msg.error("StatsThread: Fatal error. Exiting: "
                    + Util.toString(e.getStackTrace()));
        } finally {
            systemModule.getEnv().unregisterThread();
            Msg.debug("Stats thread done");
        }
    }

	/**
	 * Adds one CONTAINER tuple keyed by the module name's id, then the module's snapshot in a
	 * fixed order: operator tuples, module tuples, stream tuples. A reader can therefore attribute
	 * all tuples up to the next CONTAINER or END marker to this module.
	 */
	@Override
	protected void getStatsForContainer(MainModule m, StatTupleManager stm, int cycle,
			long now, List<Tuple> tuples) throws TupleException {
		StatTuplev3 st = StatsUtil.What.CONTAINER.newStatTuple(cycle, now, stm.toId(m.getName()));
		tuples.add(st.marshalTo(stm.get()));
		StatSnapshot snapshot = m.createStatSnapshot(now, stm, cycle);
		tuples.addAll(snapshot.ops());
		tuples.addAll(snapshot.moduleStats());
		tuples.addAll(snapshot.streamStats());
	}

}

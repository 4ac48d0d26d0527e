package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.statsv3.StatsThreadv3;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Updates the system stats stream every snapshot cycle.
 */
public class StatsThread extends Thread {

	/**
	 * Resolved once when the class loads. All of these are null when the stats schema is V3, where
	 * createStatsThread returns StatsThreadv3 instead.
	 */
	public static Schema.Field cycleField;
    public static Schema.Field whatField;
    public static Schema.Field nameField;
    public static Schema.Field indexField;
    public static Schema.Field valueField;
    public static Schema.Field statusField;
    public static Schema.Field timeField;
    
    public static final int MSECS_PER_SECOND = 1000;
    
    static {
    	// A missing field aborts class initialization, so this class cannot be used at all.
    	try {
    	    Schema schema = SystemApp.STAT_SCHEMA;
            if (schema == StreamBaseMonitor.STAT_SCHEMA_V3) {
                statusField = valueField = indexField = nameField = timeField = whatField = cycleField = null;
    	    } else { 
                cycleField = schema.getField("cycle");
                whatField = schema.getField("what");
                timeField = schema.getField("time");
                nameField = schema.getField("name");
                indexField = schema.getField("index");
                valueField = schema.getField("value");
                statusField = schema.getField("status");
    	    }
    	} catch (TupleException e) {
    		Msg.error(e);
    		throw new RuntimeException(e);
    	}	    	
    }
    
    /**
     * A class that makes it easy to manage the tuples sent to the stats stream.
     * Sizes the tuple cache by the number of tuples used in the previous
     * snapshot cycle.
     */
    public static class StatTupleManager {           
        /** cache a tuple array to ease allocation */
        private final ArrayList<Tuple> tuples = new ArrayList<Tuple>();
                
        /**  The SystemModule stats comes from */
        private final SystemModule systemModule;
        
        /**
         * Number of tuples checked out in the previous cycle. It sizes the next cache refill.
         */
        private int lastCycleSize;

        /** keep track of how many tuples we have checked out so we can optimize the size of the cache */
        private int numTuplesGot;
        
        public StatTupleManager(SystemModule systemModule) {
            this.systemModule = systemModule;
        }
        
        /**
         * Returns a unique ID for the given item within this System Module.
         */
        public long toId(String itemName) {
            return toId(systemModule.getName(), itemName);
        }
        
        /**
         * Returns a unique ID for the given containerName and itemName within this System Module.
         */
        public long toId(String containerName, String itemName) {
            return systemModule.getIdentityManager().putIfAbsent(containerName, itemName);
        }
        
        /**
         * Returns the name associated with the given id.
         */
        public String toName(long id) {
            return systemModule.getIdentityManager().getName(id);
        }
                
        /** 
         * Get a tuple from the cache.  If the cached tuple array is empty
         * populate it with as many tuples as the last cycle used, or 20
         */
        public Tuple get() {
            // Every checkout is counted, whether or not it triggers a refill.
            numTuplesGot++;
            // Refill happens only when the local list is empty. Taking from the end keeps removal
            // constant-time.
            if (tuples.size() == 0) {
                // if we have a previous cycle size use that, otherwise
                // add a default number of 20
                systemModule.getStatTupleCache().get(tuples , (lastCycleSize > 0 ? lastCycleSize : 20));
            }
            // remove the last tuple
            return tuples.remove(tuples.size()-1);
        }    
        
        /** tracks the number of tuples used for each SnapshotCycle */
        public void nextCycle() {
            // Must run once at the start of each cycle. Otherwise counts from several cycles
            // accumulate into one refill size.
            lastCycleSize = numTuplesGot;
            numTuplesGot = 0;
        } 
        
        /**
         * A null what leaves the what field untouched; the end-of-cycle tuple uses this. The time
         * is stored as a timestamp in milliseconds.
         */
        public Tuple get(int cycle, String what, long time) throws TupleException {
            Tuple t = get();
            t.setInt(cycleField, cycle);
            if (what != null) t.setString(whatField, what);
            TupleUtil.setTimestamp(t, timeField, TimestampOps.Timestamp_msecs(0, time));
            return t;
        }
        
        public Tuple get(int cycle, String what, long time, String name) throws TupleException {
            Tuple t = get(cycle, what, time);
            name(t,  name);
            return t;
        }

        public Tuple get(int cycle, String what, long time, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            value(t, value);
            return t;
        }
        
        public Tuple get(int cycle, String what, long time, String name, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            name(t,  name);            
            value(t, value);
            return t;
        }      
        
        public Tuple get(int cycle, String what, long time, String name, int index, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            index(t, index);
            name(t,  name);            
            value(t, value);
            return t;
        }
        
        private static Tuple name(Tuple t, String name) throws TupleException {
            // A null name is written as an explicit null rather than skipped.
            if (name != null) t.setString(nameField, name);
            else t.setNull(nameField);
            return t;
        }
        
        private static Tuple index(Tuple t, int index) throws TupleException {
            t.setInt(indexField, index);
            return t;
        }
        
        private static Tuple value(Tuple t, long value) throws TupleException {
            t.setLong(valueField, value);
            return t;
        }        
        
        private static Tuple status(Tuple t, String status) throws TupleException {
            t.setString(statusField, status);
            return t;
        }
    }

    /**
     * Checked only after each cycle's tuples are scheduled, so the thread exits at the next cycle
     * boundary.
     */
    protected boolean done;	
	
    /**
     * Creates the Stats Thread
     */
    protected StatsThread(SystemModule systemModule) throws TupleException {
        super("stats");
        this.systemModule = systemModule;
        stm = new StatTupleManager(systemModule);
    }  
    
    final protected SystemModule systemModule;
    
	final protected StatTupleManager stm; 
	
	
	/**
	 * Returns the next stats cycle number
	 */
	protected int nextCycle() {
	    return systemModule.incrementAndGetStatsCycle();
	}
	
	
	/** 
	 * Signal the run thread to quit 
	 */
	public void done() {
		done = true;
	}
	
	
	/** 
	 * this thread runs every snapshot interval and inserts a set 
	 * of stats messages into the system stats stream.
	 */
	public synchronized void run() {
	    final long startTime = System.currentTimeMillis();
	    try {
	        Enqueuer enqueuer = systemModule.getMetaData()
	                                        .getStream(systemModule.getPath().child(SystemApp.STAT_STREAM), 
	                                        		   CaptureTransformStrategy.FLATTEN)
	                                        .getEnqueuer();
			systemModule.getEnv().registerThread("Statistics manager");
			
			// Cycles are anchored to startTime, so run durations do not accumulate drift.
			long nextRun = startTime;			
            MemoryStats memStats = systemModule.getMemoryStats();
            
            Msg.debug("Starting Stats Thread");
	        while (true) {
	        	stm.nextCycle();
	            final long now = System.currentTimeMillis();
	            final int cycle = nextCycle();
	            final List<Tuple> tuples = new ArrayList<Tuple>();
	            try {
	                // The begin tuple's value is uptime in whole seconds. For example, 125400 ms
	                // gives 125.
	                final Tuple beginTuple = stm.get(cycle, "begn", now, (now - startTime)/MSECS_PER_SECOND);
                    tuples.add(beginTuple);
                    
                    // Memory values are reported in KB, using integer division.
                    tuples.add(stm.get(cycle, "mtkb", now, memStats.getTotalMemory()/1024));
                    tuples.add(stm.get(cycle, "mfkb", now, memStats.getFreeMemory()/1024));
                    tuples.add(stm.get(cycle, "mxkb", now, memStats.getMaxMemory()/1024));
                    
                    if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
                        Collection<SystemModule.GCStats> gcList = memStats.getGCStats();
                        for (SystemModule.GCStats gc : gcList) {
                            // The GC count is narrowed to int to fit the index field.
                            tuples.add(stm.get(cycle, "gctm", now, gc.name, (int)gc.gcCount, gc.gcTimeMS));
                        }
                    }
                    
                    // -1 is reported when there is no network stats provider.
                    int numDequeueClients = -1; 
                    int numClients = -1; 
                    final NetworkStatsProvider netStats = systemModule.getEnv().getNetworkStatsProvider();
                    if (netStats != null) {
                        numDequeueClients = netStats.getNumDequeueClients();
                        numClients = netStats.getNumClients();
                    }
                    
                    tuples.add(stm.get(cycle, "ndeq", now, numDequeueClients));
                    tuples.add(stm.get(cycle, "nclt", now, numClients));
                    
                    final ThreadStats threadStats = systemModule.getEnv().getThreadStats(); 
                    if (threadStats != null) {
                        tuples.add(stm.get(cycle, "tott", now, threadStats.getThreadCount()));
                        for (ThreadStats.Entry entry : threadStats.getEntries()) {
                            tuples.add(stm.get(cycle, "tutm", now, entry.getName(), entry.getUserTimeNS()));
                            // System time is sent only when sendZeroStats allows the value.
                            if (StatSnapshot.sendZeroStats(entry.getSystemTimeNS())) 
                                tuples.add(stm.get(cycle, "tstm", now, entry.getName(), entry.getSystemTimeNS()));
                        }
                    }
      
                    Container container = systemModule.getContainer();
                    // With no container, stats come from the system module itself under its own
                    // name. Otherwise each container gets its own "begc" group.
                    if (container == null) {
                        final Tuple containerBeginTuple = stm.get(cycle, "begc", now, systemModule.getName());
                        tuples.add(containerBeginTuple);
                        getStatsForContainer(systemModule, stm, cycle, now, tuples);
                    } else {
                        for (Container c : container.getContainerManager().containers()) {
                            final Tuple containerBeginTuple = stm.get(cycle, "begc", now, c.getName());
                            tuples.add(containerBeginTuple);
                            try {
                                MainModule m = c.getModule();
                                // a module not initialized yet has no operators set up to ask
                                if (m.getState() != ParallelModule.RunState.NONE) {
                                    getStatsForContainer(m, stm, cycle, now, tuples);
                                }
                            } catch (ContainerNotStartedException e) {
                                // skip stats for containers that are not initialized or running
                            }
                        }
                    }
                    // Null what marks the end of the cycle.
                    tuples.add(stm.get(cycle, null, now));
	                
	            } catch (TupleException e) {
	                // The tuples built before the failure are still scheduled below.
	                Msg.error("Unable to create stats tuple: {0}", ErrorFormatter.format(e));
	                Msg.debug(e);
	            }
	            
	            // schedule a job to run the rest of the enqueue-ing logic 
	            systemModule.schedule(new StatTupleTask(systemModule, enqueuer, tuples));
	            
                // set the next time to run and sleep until then
                int snapshotInterval = systemModule.getEnv().getSnapshotInterval();

	            nextRun += snapshotInterval;
	            
                final long now2 =  System.currentTimeMillis();
                if (nextRun <= now2) {
                    Msg.info("Skipped a statistics cycle");
                    // After an overrun, realigns to the next interval boundary after now. For
                    // example, with start 0, interval 1000 and now2 3500: (1 + 3) * 1000 = 4000.
                    nextRun = startTime + ((1L + (now2-startTime)/snapshotInterval)*snapshotInterval);
                }	            
                
	            if (done) {
	                return;
	            }
	            try {
	                // Always at least 1 ms here, because nextRun is past now2; wait(0) would block
	                // indefinitely.
	                this.wait(nextRun-now2);
	            } catch(InterruptedException ie) {
	                // An interrupt ends the thread.
	                Msg.error(ie);
	                // quit the stats thread
	            	return;
	            }
	        }
	    } catch (Exception t) {
	    	Msg.error("StatsThread: Fatal error. Exiting: " + Util.toString(t.getStackTrace()));
            return;
	    } finally {
			systemModule.getEnv().unregisterThread();
			Msg.debug("Stats thread done");
	    }
	}
		
	/**
	 * Order is operators, then modules, then streams.
	 */
	protected void getStatsForContainer(MainModule m, StatTupleManager stm, int cycle, long now, List<Tuple> tuples) throws TupleException {
        StatSnapshot snapshot = m.createStatSnapshot(now, stm, cycle);
        tuples.addAll(snapshot.ops());
        tuples.addAll(snapshot.moduleStats());
        tuples.addAll(snapshot.streamStats());
    }
    
    /**
	 * Create a Runnable with the logic for actually enqueue-ing the tuples and return the tuple objects
	 * back to the free Queue pool;
     */
	public static class StatTupleTask implements ModuleRunnable {
		final Enqueuer enqueuer;
		final List<Tuple> tuples;
		final SystemModule systemModule;
		public StatTupleTask(SystemModule systemModule, Enqueuer enqueuer, List<Tuple> tuples) {
			this.enqueuer = enqueuer;
			this.tuples = tuples;
			this.systemModule = systemModule;
		}
		public void run() throws EvalException {
	    	try {
            final ParallelModule pm = enqueuer.getParallelRoot();
            final Lock l = pm.getLock();
            l.lock();
            try {
                if (pm.isStarted()) {
                    enqueuer.enqueue(tuples);                    
                } else {
                    Msg.debug("System Module is not running, dropping stats tuple");
                }
                // queue is now done with these tuples so put them back in the 
                // cache so they can be recycled
                systemModule.getStatTupleCache().put(tuples);
            } finally {
                l.unlock();
            }
	    	} catch (StreamBaseException e) {
	    		// Checked StreamBaseException becomes EvalException to satisfy ModuleRunnable.
	    		throw new EvalException(e);
	    	}

		}	    
	}

	/**
	 * Factory that will create and return the appropriate stats thread for the
	 * current configuration, respecting the stats version.
	 */
    public static StatsThread createStatsThread(SystemModule systemModule) throws TupleException {
        // A V3 stats schema selects StatsThreadv3. Any other schema uses this class.
        if (SystemApp.STAT_SCHEMA == StreamBaseMonitor.STAT_SCHEMA_V3) {
            return new StatsThreadv3(systemModule);
        }
        return new StatsThread(systemModule);
    }

    /**
	 * Provides the network client counts reported by the StatsThread
	 */
	public static interface NetworkStatsProvider {
		public int getNumDequeueClients();
		public int getNumClients();
	}
    
}

/*
 * Collects the stats tuples for one module in one cycle. Each add method builds a tuple through
 * the StatTupleManager, stamped with this snapshot's cycle and time, and files it under operator,
 * module or stream stats. createStatSnapshot picks this class or the v3 subclass from the system
 * stats schema.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.runtime.statsv3.StatSnapshotv3;

import java.util.ArrayList;
import java.util.List;

public class StatSnapshot {
	protected final int cycle;
	protected final long time;
	protected final StatsThread.StatTupleManager stm;
	protected final String moduleName;
	
	private final List<Tuple> ops = new ArrayList<Tuple>();
	private final List<Tuple> moduleStats = new ArrayList<Tuple>();
	private final List<Tuple> streamStats = new ArrayList<Tuple>();
	
	protected StatSnapshot(String moduleName, long time, StatsThread.StatTupleManager stm, int cycle) {
		this.moduleName = moduleName;
		this.stm = stm;
		this.time = time;
		this.cycle = cycle;
	}

	public String toString() {
		return "StatSnapshot[moduleName=" + moduleName + "; time=" + time + "; ops=" + ops + "]";
	}

	public void addModuleStat(String key, String name, long length) 
			throws TupleException 
	{
		Tuple statTuple = stm.get(cycle, key, time, name, length);
		moduleStats.add(statTuple);
	}
	public void addQueueStat(String key, String name, long length) 
			throws TupleException 
	{
		// Queue stats have the same fields as module stats and go into the moduleStats list.
		addModuleStat(key, name, length);
	}

	public void addStreamStat(String key, String name, long length) 
			throws TupleException 
	{
		Tuple statTuple = stm.get(cycle, key, time, name, length);
		streamStats.add(statTuple);
	}
	public void addOperatorStat(String opName, int[] inCounts, int[] outCounts, 
			ProfileState profileState, int[] profileMethodIDs, int size) 
			throws TupleException 
	{
		// Each operator first gets a "bsta" tuple even when all counts are zero, then one "ienq"
		// or "oenq" tuple per port, carrying the port index j.
		ops.add(stm.get(cycle, "bsta", time, opName));

		for (int j=0; j<inCounts.length; j++) {
			if (sendZeroStats(inCounts[j])) {
				ops.add(stm.get(cycle, "ienq", time, opName, j, inCounts[j]));
			}
		}
		for (int j=0; j<outCounts.length; j++) {
			if (sendZeroStats(outCounts[j])) {
				ops.add(stm.get(cycle, "oenq", time, opName, j, outCounts[j]));
			}
		}
		if(sendZeroStats(size)) {
			ops.add(stm.get(cycle, "size", time, opName, size));
		}

		if (profileState != null) {
			long totalTicks = 0;
			// Sums the profiled time of the listed method IDs; if IDs 3 and 7 have times 40 and
			// 60, bprh is 100, while btph gives the profile's total time.
			for (int methodID : profileMethodIDs) {
				totalTicks += profileState.getTime(methodID);
			}
			if (sendZeroStats(totalTicks)) {
				ops.add(stm.get(cycle, "bprh", time, opName, totalTicks));
			}

			if (sendZeroStats(profileState.getTotalTime())) {
				ops.add(stm.get(cycle, "btph", time, opName, profileState.getTotalTime()));
			}
		}			
	}
	
	public static boolean sendZeroStats(int value) {
	    // A zero value is sent only when SEND_ZERO_STATS is set; a nonzero value is always sent.
	    return CompilerProperties.getInstance().SYSTEM.SEND_ZERO_STATS || value != 0;
	}
	
	public static boolean sendZeroStats(long value) {
        return CompilerProperties.getInstance().SYSTEM.SEND_ZERO_STATS || value != 0L;
    }

	/*
	 * The following getters give StatSnapshot subclasses
	 * access to ops and the other stat tuples.
	 */
	public List<Tuple> ops() { return ops; }
	public List<Tuple> moduleStats() { return moduleStats; }
	public List<Tuple> streamStats() { return streamStats; }
	
	public String getModuleName() {
	    return moduleName;
	}

	public int getCycle() {
	    return  cycle;
	}
	
	public static StatSnapshot createStatSnapshot(String moduleName, long time, StatsThread.StatTupleManager stm, int cycle) {
		if (SystemApp.STAT_SCHEMA == StreamBaseMonitor.STAT_SCHEMA_V3) {
			return new StatSnapshotv3(moduleName, time, stm, cycle);
		}
		else {
			return new StatSnapshot(moduleName, time, stm, cycle);
		}
	}
	
	public String getEntityName(Tuple t) throws NullValueException, TupleException {
		return t.getString(StatsThread.nameField);
	}
	
	public long getOperatorSize(Tuple t) throws NullValueException, TupleException {
		String name = t.getString(StatsThread.nameField);
		// Looks for this entity's "size" tuple in ops; if there is none, including when
		// sendZeroStats dropped a zero size, the result is 0.
		for (Tuple op : ops) {
			if( op.getString(StatsThread.whatField).equals("size") &&
				op.getString(StatsThread.nameField).equals(name)) { 
					return op.getLong(StatsThread.valueField);
			}
		}
		
		return 0;
	}
}

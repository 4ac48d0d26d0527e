package com.melnodor.sb.runtime;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Captures node memory stats from the Java runtime.
 */
public class MemoryStats {
	/**
	 * These fields are volatile so that getters on other threads see what the task wrote. The
	 * three are written separately, so a reader may see values from two different runs.
	 */
	private volatile long freeMemory;
	private volatile long totalMemory;
	private volatile long maxMemory;

	/**
	 * Task that calculates memory usage data.  The task is used so
	 * memory usage is only calculated when required - i.e. when the
	 * system scheduler wants it to be calculated.
	 */
	private static class Task implements ModuleRunnable {
		private final Runtime runtime;
		private final MemoryStats memStats;
		private final List<GarbageCollectorMXBean> gcBeans;

		private Task(MemoryStats memStats) {
			this.memStats = memStats;
			this.runtime  = Runtime.getRuntime();
			this.gcBeans  = ManagementFactory.getGarbageCollectorMXBeans();
			// Values are computed once here, so the getters return real numbers before the
			// scheduler first runs the task.
			calcMemory();
		}

		@Override
		public void run() {
			calcMemory();
		}

		private void calcMemory() {
			memStats.freeMemory  = runtime.freeMemory();
			memStats.totalMemory = runtime.totalMemory();
			memStats.maxMemory   = runtime.maxMemory();
			// The property is read on every run. While it is off, gcMap is not touched and keeps
			// whatever it already held.
			if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
				// This takes the same lock as getGCStats, so a copy never sees a half-built map.
				synchronized(memStats.gcMap) {
					for (GarbageCollectorMXBean gcBean : gcBeans) {
						SystemModule.GCStats gc = memStats.gcMap.get(gcBean.getName());
						if (gc == null) {
							memStats.gcMap.put(
									gcBean.getName(),
									new SystemModule.GCStats(
											gcBean.getName(), 
											gcBean.getCollectionTime(), 
											gcBean.getCollectionCount()));
						} else {
							// Existing entries are updated in place. GCStats objects returned by
							// an earlier getGCStats call therefore also change.
							gc.gcTimeMS = gcBean.getCollectionTime();
							gc.gcCount  = gcBean.getCollectionCount();
						}
					}
				}
			}
		}
	}

	private Map<String, SystemModule.GCStats> gcMap = new HashMap<String, SystemModule.GCStats>();

	/** @return The free memory. */
	public long getFreeMemory() {
		return freeMemory;
	}

	/** @return The total memory. */
	public long getTotalMemory() {
		return totalMemory;
	}

	/** @return The max memory. */
	public long getMaxMemory() {
		return maxMemory;
	}

	public Collection<SystemModule.GCStats> getGCStats() {
		Collection<SystemModule.GCStats> gcs = new ArrayList<SystemModule.GCStats>();
		// The copy is made under the lock, so callers can iterate the result without holding it.
		synchronized(gcMap) { // to prevent race condition
			gcs.addAll(gcMap.values());
		}
		return gcs;
	}
	/**
	 * Deliver an internal task used to calculate data in this data
	 * structure.
	 */
	public ModuleRunnable createCalculateMemoryTask() {
		return new Task(this);
	}
}

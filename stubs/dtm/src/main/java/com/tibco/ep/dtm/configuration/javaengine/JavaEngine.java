// Stand-in for the host platform's Java engine configuration type: JVM settings, arguments, system
// properties and extra class and native library paths of the engines it applies to. Activated
// configurations are kept in the order they were activated.
package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaEngine extends Configuration {
	private static final List<JavaEngine> ACTIVE = new CopyOnWriteArrayList<>();

	public enum SchedulerPolicy { SCHED_OTHER, SCHED_FIFO, SCHED_RR }

	/** Scheduling and shutdown settings of the engine's JVM. */
	public static class JVMTuning extends Configuration {
		public SchedulerPolicy schedulerPolicy = SchedulerPolicy.SCHED_OTHER;
		public long schedulerPriority;
		public long shutdownTimerSeconds = 60;
	}

	/** Configuration identity (set when the configuration is loaded). */
	public String groupId;
	public String groupKind;
	public String versionId;

	/** Engine name (or regular expression) the configuration applies to; all engines when null. */
	public String engineAffinity;

	public JVMTuning jvmTuning;
	public JVMTuning jvm;
	public String[] jvmArgs;
	public Map<Object> systemProperties;
	public Map<Object> externalNativeLibraryPath;
	public String[] externalClassPath;

	/** The JVM arguments this configuration adds. */
	public List<String> getEngineJVMArgs() {
		return jvmArgs == null ? new ArrayList<>() : Arrays.asList(jvmArgs);
	}

	/** Makes the configuration apply to engines started from now on. */
	public void activate() {
		ACTIVE.remove(this);
		ACTIVE.add(this);
	}

	public void deactivate() {
		ACTIVE.remove(this);
	}

	/**
	 * Adds to {@code result}, oldest first, the active configurations whose affinity matches the
	 * engine ({@code engineName}, this engine for null) and, when given, the group id.
	 */
	public static void getOrderedAffinityWithCurrentEngine(String engineName, String groupId, List<JavaEngine> result) {
		String engine = engineName != null ? engineName : System.getProperty("com.kabira.platform.engine.name");
		for (JavaEngine config : ACTIVE) {
			boolean engineMatches = config.engineAffinity == null
					|| (engine != null && (engine.equals(config.engineAffinity) || engine.matches(config.engineAffinity)));
			if (engineMatches && (groupId == null || groupId.equals(config.groupId))) {
				result.add(config);
			}
		}
	}
}

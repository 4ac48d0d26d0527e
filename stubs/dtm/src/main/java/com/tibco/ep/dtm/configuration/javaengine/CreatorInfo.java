// Stand-in for the host platform's engine deployment settings: what an engine's deployment
// specification file (KDS) holds.
package com.tibco.ep.dtm.configuration.javaengine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreatorInfo {
	public String jvmSchedulerPolicy = "SCHED_OTHER";
	public int jvmSchedulerPriority;
	public int shutdownTimerSeconds = 60;
	public final List<String> jvmArgs = new ArrayList<>();
	public final Map<String, String> systemProperties = new LinkedHashMap<>();
	public final List<String> externalNativeLibraryPath = new ArrayList<>();
	public final List<String> externalClassPath = new ArrayList<>();
}

/*
 * Carries an id, the Maven goals and the system properties for one Maven run without a project.
 * The public constructor also records the source and target repository URIs as the wagon.source
 * and wagon.target properties, which callers read back through forEachLaunchProperty.
 */
package com.tibco.ep.sb.maven.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Holder of parameters used to launch a Maven non-project goal.
 */
public class MavenLaunchParameters {

	private final List<String> goals;
	private final Map<String, String> properties;

	private final String id;

	public MavenLaunchParameters(String id, Map<String, String> launchProperties, List<String> goals, URI uri,
			URI targetRepositoryURI) {
		this.id = id;
		this.goals = new ArrayList<>(goals);
		properties = new HashMap<>(launchProperties);
		// These entries are put after launchProperties is copied, so they replace any same-named
		// keys the caller passed.
		properties.put("wagon.target", targetRepositoryURI.toString());
		properties.put("wagon.source", uri.toString());
	}

	MavenLaunchParameters(String id, Map<String, String> launchProperties, String goal) {
		this.id = id;
		this.goals = Arrays.asList(goal);
		properties = new HashMap<>(launchProperties);
	}

	public String getId() {
		return id;
	}

	public void forEachLaunchProperty(BiConsumer<String, String> action) {
		properties.forEach(action);
	}

	public List<String> getGoalList() {
		return goals;
	}

}

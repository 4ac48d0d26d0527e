// Stand-in for the host platform's configuration version: the objects of one version of a named
// configuration, as it is activated, replaced or deactivated.
package com.kabira.platform.switchconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Version {
	/** Configuration name, type and version. */
	public final String groupId;
	public final String groupKindId;
	public final String versionId;
	private final List<Config> configs = new ArrayList<>();

	public Version(String groupId, String groupKindId, String versionId) {
		this.groupId = groupId;
		this.groupKindId = groupKindId;
		this.versionId = versionId;
	}

	/** Adds an object of this version. */
	public void add(Config config) {
		configs.add(config);
	}

	public List<Config> getConfigs() {
		return Collections.unmodifiableList(configs);
	}

	@Override
	public String toString() {
		return groupKindId + " " + groupId + " version " + versionId + " (" + configs.size() + " objects)";
	}
}

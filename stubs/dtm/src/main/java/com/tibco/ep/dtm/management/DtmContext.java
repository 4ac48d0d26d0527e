// Stand-in for the host platform's administration context: where the installation and its
// administration executable are, and the environment commands run with.
package com.tibco.ep.dtm.management;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DtmContext {
	private final Path installationPath;
	private final Path executable;
	private final Map<String, String> environment = new HashMap<>();
	private String javaHome = System.getProperty("java.home");
	private String buildType = "PRODUCTION";
	private boolean tracing;

	/** A context for the installation at {@code installationPath}, run through {@code executable}. */
	public DtmContext(Path installationPath, Path executable) {
		this.installationPath = installationPath;
		this.executable = executable;
	}

	public Path getInstallationPath() {
		return installationPath;
	}

	public Path getExecutable() {
		return executable;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	public String getBuildType() {
		return buildType;
	}

	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	public boolean isTracingEnabled() {
		return tracing;
	}

	public void setTracingEnabled(boolean tracing) {
		this.tracing = tracing;
	}

	@Override
	public String toString() {
		return "DtmContext [" + installationPath + ", " + executable + "]";
	}
}

/*
 * Static helpers that locate Maven's files: the per-user repository and settings under the home
 * directory, the Maven home taken from the environment, and the mvn launcher and global settings
 * inside a given Maven home.
 */
package com.tibco.ep.sb.maven.util;

import com.melnodor.sb.util.internal.InternalProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Maven-related utilities, functions and constants.
 */
public final class MavenUtil {

	public static final String ARCHETYPE_CRAWL_GOAL = "archetype:crawl";

	static Path getDefaultLocalRepositoryPath() {
		return Paths.get(System.getProperty("user.home"), ".m2", "repository");
	}

	static Path getDefaultUserSettingsPath() {
		return Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
	}

	static Optional<Path> getExistingDefaultUserSettingsPath() {
		Path defaultUserSettingsPath = getDefaultUserSettingsPath();
		if (Files.isRegularFile(defaultUserSettingsPath)) {
			return Optional.of(defaultUserSettingsPath);
		}
		return Optional.empty();
	}

	static Path getDefaultMavenHome() {
		String mavenHome = System.getenv("M2_HOME");
		// M2_HOME wins over the maven.home system property; with neither set the result is null,
		// so callers must check for it.
		if (null != mavenHome) {
			return Paths.get(mavenHome);
		}
		mavenHome = System.getProperty("maven.home");
		if (null != mavenHome) {
			return Paths.get(mavenHome);
		}
		return null;
	}

	public static Path getMavenProgramPath(Path mavenHome) {
		// On Windows the launcher is bin/mvn.cmd, elsewhere bin/mvn.
		return mavenHome.resolve("bin/mvn" + (InternalProperties.System.IS_WINDOWS ? ".cmd" : ""));
	}

	static Path getGlobalSettingsPath(Path mavenHome) {
		return mavenHome.resolve("conf").resolve("settings.xml");
	}

	public static boolean isInterestingArtifactPath(Path path) {
		// Lower-casing makes the test case-insensitive, so both a.JAR.SHA1 and a.jar.sha1 count as
		// checksum files and are skipped.
		String lcFileName = path.getFileName().toString().toLowerCase();
		return !lcFileName.endsWith(".md5") && !lcFileName.endsWith(".sha1");
	}

}

// Stand-in for the host platform's writer of an engine deployment specification (KDS) file. The
// file is text: "key = value" lines for the JVM settings and one "key = value" line per list
// element (jvmArg, classPath, nativeLibraryPath) or system property ("property.NAME").
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.javaengine.CreatorInfo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public abstract class JavaEngineConfigCreator {
	private static final String KDS_FILE_NAME = "engine.kds";

	private final CreatorInfo info;

	protected JavaEngineConfigCreator(CreatorInfo info) {
		this.info = info;
	}

	/** The KDS file of the engine whose data area is {@code engineDataArea}. */
	protected static Path getKDSFilePath(Path engineDataArea) {
		return engineDataArea.resolve(KDS_FILE_NAME);
	}

	/** Reads a KDS file; a missing file gives the default settings. */
	protected static CreatorInfo parseKDSFile(Path file) throws IOException {
		CreatorInfo info = new CreatorInfo();
		if (!Files.exists(file)) {
			return info;
		}
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			try {
				switch (key) {
				case "jvmSchedulerPolicy":
					info.jvmSchedulerPolicy = value;
					break;
				case "jvmSchedulerPriority":
					info.jvmSchedulerPriority = Integer.parseInt(value);
					break;
				case "shutdownTimerSeconds":
					info.shutdownTimerSeconds = Integer.parseInt(value);
					break;
				case "jvmArg":
					info.jvmArgs.add(value);
					break;
				case "classPath":
					info.externalClassPath.add(value);
					break;
				case "nativeLibraryPath":
					info.externalNativeLibraryPath.add(value);
					break;
				default:
					if (!key.startsWith("property.")) {
						throw new IOException(file + ": unknown setting " + key);
					}
					info.systemProperties.put(key.substring("property.".length()), value);
				}
			} catch (NumberFormatException e) {
				throw new IOException(file + ": " + key + " is not a number: " + value, e);
			}
		}
		return info;
	}

	/** Writes the KDS file. */
	public void create(Path file) throws IOException, ValidationException {
		if (info.shutdownTimerSeconds < 0) {
			throw new ValidationException("shutdownTimerSeconds must not be negative: " + info.shutdownTimerSeconds);
		}
		try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			w.write("jvmSchedulerPolicy = " + info.jvmSchedulerPolicy + "\n");
			w.write("jvmSchedulerPriority = " + info.jvmSchedulerPriority + "\n");
			w.write("shutdownTimerSeconds = " + info.shutdownTimerSeconds + "\n");
			for (String arg : info.jvmArgs) {
				w.write("jvmArg = " + arg + "\n");
			}
			for (Map.Entry<String, String> p : info.systemProperties.entrySet()) {
				w.write("property." + p.getKey() + " = " + p.getValue() + "\n");
			}
			for (String p : info.externalClassPath) {
				w.write("classPath = " + p + "\n");
			}
			for (String p : info.externalNativeLibraryPath) {
				w.write("nativeLibraryPath = " + p + "\n");
			}
		}
	}
}

// Stand-in for the host platform's configuration file helpers.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileUtils {
	private FileUtils() {
	}

	/** Checks that {@code folder} is an existing, writable directory. */
	public static void validateFolderPath(Path folder) throws ValidationException {
		if (folder == null || !Files.isDirectory(folder)) {
			throw new ValidationException("Folder " + folder + " does not exist or is not a directory");
		}
		if (!Files.isWritable(folder)) {
			throw new ValidationException("Folder " + folder + " is not writable");
		}
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void removeAll(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}
}

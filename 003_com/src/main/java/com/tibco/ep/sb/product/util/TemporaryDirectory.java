package com.tibco.ep.sb.product.util;

import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Utility to prepare and cleanup a temporary directory.
 */
public class TemporaryDirectory implements AutoCloseable {

	private Path directory;

	private final Path temporaryRoot;
	private final String namish;

	public TemporaryDirectory(Path temporaryRoot, String namish) {
		this.temporaryRoot = temporaryRoot;
		this.namish = namish;
	}

	/**
	 * @return the auto-managed temporary directory
	 * @throws IOException if there are problems
	 */
	public Path getDirectory() throws IOException {
		// The directory is created on the first call and reused afterwards. The root is created
		// first if it is missing.
		if (null == directory) {
			if (!Files.exists(temporaryRoot)) {
				Files.createDirectories(temporaryRoot);
			}
			// namish is only the name prefix, and the rest of the name is generated.
			directory = Files.createTempDirectory(temporaryRoot, namish);
		}
		return directory;
	}

	/**
	 * Delete the temporary directory if it was used.
	 */
	@Override
	public void close() {
		// If getDirectory() was never called, nothing was created and nothing is deleted.
		if (null != directory && Files.exists(directory)) {
			Util.deleteDir(directory.toFile());
		}
	}

}

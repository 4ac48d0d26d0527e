// Stand-in for the host platform's OutputData: a command parameter through which a command writes
// data to a file of the administration client (here a local file).
package com.kabira.platform.management;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class OutputData {
	private final String path;
	private OutputStream out;

	public OutputData(String path) {
		this.path = path;
	}

	/** The stream to the client-side file, opened (and truncated) on first use. */
	public synchronized OutputStream outputStream() {
		if (out == null) {
			try {
				out = new FileOutputStream(path);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		}
		return out;
	}

	public String getPath() {
		return path;
	}
}

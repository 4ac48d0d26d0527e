// Stand-in for the host platform's file store configuration of disk query tables: generates the
// configuration of a table's store and loads it, here by making the store's folder in the data
// area (or the working directory) ready for the table.
package com.tibco.ep.dtm.store.file.querytable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class QueryTableConfigHelper {
	private QueryTableConfigHelper() {
	}

	public static Path generateAndLoadConfiguration(String tableName, String moduleName) {
		return generateAndLoadConfiguration(tableName, moduleName, ".");
	}

	/** The folder {@code <dataArea>/querytables/<module>/<table>}, created if needed. */
	public static Path generateAndLoadConfiguration(String tableName, String moduleName, String dataArea) {
		Path folder = Paths.get(dataArea, "querytables", moduleName, tableName);
		try {
			return Files.createDirectories(folder);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create the store of query table " + moduleName + "." + tableName, e);
		}
	}
}

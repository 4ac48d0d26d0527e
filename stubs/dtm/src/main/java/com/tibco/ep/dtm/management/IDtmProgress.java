// Stand-in for the host platform's administration progress listener: told as an administration
// command starts, reports status, delivers result tables, fails, is canceled or completes.
package com.tibco.ep.dtm.management;

public interface IDtmProgress {
	void start();

	void results(DtmResults results);

	void status(String source, String message);

	/** An error reported by {@code source}; by default reported like a status message. */
	default void error(String source, String message) {
		status(source, message);
	}

	/** The command ended with a non-zero exit code; by default reported as an error. */
	default void failed(int rc) {
		error("", "command failed with exit code " + rc);
	}

	void cancel();

	void complete();
}
